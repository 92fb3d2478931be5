package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {

    /**
     * A new empty object of the entity, with default values and empty entries; for
     * "entity.entry" a new row of that entry.
     */
    public static DynamicObject newDynamicObject(String entityName) {
        // A name without a dot yields one part and the main entity type; "entity.entry" yields
        // two, and the second picks that entry's type. Only the first two parts are read.
        String[] names = entityName.split("\\.");
        MainEntityType type = EntityMetadataCache.getDataEntityType(names[0]);
        return new DynamicObject(names.length == 1 ? type : type.getAllEntities().get(names[1]));
    }

    /**
     * The objects of the entity that match every "field -> {operator -> value}" of the filter map.
     */
    public static DynamicObject[] load(String entityKey, String selectFields, Map<String, Map<String, Object>> filterMap) {
        List<QFilter> filters = new ArrayList<>(filterMap.size());
        // Every operator of a field adds its own filter, and all filters are passed together, so
        // each one must hold.
        for (Map.Entry<String, Map<String, Object>> field : filterMap.entrySet()) {
            for (Map.Entry<String, Object> cp : field.getValue().entrySet()) {
                filters.add(new QFilter(field.getKey(), cp.getKey(), cp.getValue()));
            }
        }
        return BusinessDataServiceHelper.load(entityKey, selectFields, filters.toArray(new QFilter[0]));
    }
}
