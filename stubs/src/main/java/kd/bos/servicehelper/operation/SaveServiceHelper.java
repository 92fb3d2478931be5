// Stand-in for the host platform: saves objects into the in-memory store (plain save, or the save operation with checks).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

/**
 * save stores objects in memory instead of the database, setting a blank billstatus to A;
 * saveOperate runs the stub's operation checks.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            if (obj.getDataEntityType().getProperty("billstatus") != null
                    && (obj.getString("billstatus") == null || obj.getString("billstatus").trim().isEmpty())) {
                obj.set("billstatus", "A");
            }
            DataStore.save(obj);
        }
        return dataEntities;
    }

    public static Object[] save(IDataEntityType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
    }

    public static OperationResult saveOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
    }
}
