package kd.scm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {

    /**
     * A new empty object of the entity, with default values and empty entries; for
     * "entity.entry" a new row of that entry.
     */
    public static DynamicObject newDynamicObject(String entityName) {
        int dot = entityName.indexOf('.');
        if (dot < 0) {
            return BusinessDataServiceHelper.newDynamicObject(entityName);
        }
        EntryProp entryProp = (EntryProp) EntityMetadataCache.getDataEntityType(entityName.substring(0, dot))
            .getProperties().get(entityName.substring(dot + 1));
        return new DynamicObject((EntryType) entryProp.getItemType());
    }
}
