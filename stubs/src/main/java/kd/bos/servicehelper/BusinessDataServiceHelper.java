// Stand-in for the host platform: loads whole objects (copies, references filled from the store) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * This stub reads straight from the in-memory store, and the FromCache methods use no cache, so
 * each call gives a new copy. selectProperties is ignored, so whole objects come back where the
 * platform loads only the listed fields.
 */
public class BusinessDataServiceHelper {
    private static final Map<DynamicObjectType, DynamicObject> NO_ROWS = new LinkedHashMap<>();

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.load(type.getName(), pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = QueryServiceHelper.matches(entityName, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort((a, b) -> QueryServiceHelper.compare(orderBy, path -> QueryServiceHelper.first(a, path, NO_ROWS),
                    path -> QueryServiceHelper.first(b, path, NO_ROWS)));
        }
        DynamicObject[] result = new DynamicObject[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = DataStore.load(entityName, found.get(i).getPkValue());
        }
        return result;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return DataStore.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, null, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), filters);
    }

    /** Fills the references of the objects (and of their entry rows) from the store. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object obj : dataEntities) {
            DynamicObject dataEntity = (DynamicObject) obj;
            for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
                if (p instanceof BasedataProp) {
                    dataEntity.get(p);
                } else if (p instanceof CollectionProperty || p instanceof MulBasedataProp) {
                    loadRefence(dataEntity.getDynamicObjectCollection(p).toArray(), null);
                }
            }
        }
    }
}
