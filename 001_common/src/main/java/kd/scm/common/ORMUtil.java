package kd.scm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ORMUtil {

    /**
     * A new empty object of the entity, with default values and empty entries; for
     * "entity.entry" a new row of that entry.
     */
    public static DynamicObject newDynamicObject(String entityName) {
        String[] names = entityName.split("\\.");
        MainEntityType type = EntityMetadataCache.getDataEntityType(names[0]);
        return new DynamicObject(names.length == 1 ? type : type.getAllEntities().get(names[1]));
    }
}
