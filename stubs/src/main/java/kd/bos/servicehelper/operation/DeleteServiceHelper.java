// Stand-in for the host platform: removes objects from the in-memory store, by pk or by filter.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Removes from an in-memory store, not the database, and returns how many were removed.
 */
public class DeleteServiceHelper {

    public static int delete(IDataEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += DataStore.remove(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : QueryServiceHelper.query(entityName, "id", filters)) {
            count += DataStore.remove(entityName, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
