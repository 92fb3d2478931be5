// Stand-in for the host platform: runs save/submit/audit/unaudit/delete on the store with status and required-field checks.
package kd.bos.servicehelper.operation;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.DataStore;

/**
 * Supports only save, submit, audit, unaudit and delete, checking just the bill status (A, B, C)
 * and required fields in memory; the platform's operations also run the entity's configured
 * validators and operation plug-ins, which this stub skips, and any other operation key fails here
 * with an error.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.load(entityNumber, pk);
            if (obj == null) {
                result.addError(pk, entityNumber + " " + pk + ": 数据不存在");
            } else {
                execute(operationKey, obj, result);
            }
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            execute(operationKey, obj, result);
        }
        return result;
    }

    private static void execute(String op, DynamicObject obj, OperationResult result) {
        boolean hasStatus = obj.getDataEntityType().getProperty("billstatus") != null;
        String status = hasStatus ? obj.getString("billstatus") : null;
        if (hasStatus && (status == null || status.trim().isEmpty())) {
            status = "A";
            obj.set("billstatus", status);
        }
        String from = null;
        String to = null;
        switch (op) {
            case "save":
                break;
            case "submit":
                from = "A";
                to = "B";
                break;
            case "audit":
                from = "B";
                to = "C";
                break;
            case "unaudit":
                from = "C";
                to = "A";
                break;
            case "delete":
                from = "A";
                break;
            default:
                result.addError(obj.getPkValue(), "不支持的操作 " + op);
                return;
        }
        String label = obj.getDataEntityType().getName() + " " + obj.getPkValue();
        if (hasStatus && from != null && !from.equals(status)) {
            result.addError(obj.getPkValue(), label + ": 单据状态为" + status + "，不能执行" + op);
            return;
        }
        if ("delete".equals(op)) {
            DataStore.remove(obj.getDataEntityType().getName(), obj.getPkValue());
            result.addSuccessPkId(obj.getPkValue());
            return;
        }
        String blank = blankRequired(obj, op);
        if (blank != null) {
            result.addError(obj.getPkValue(), label + ": 请填写“" + blank + "”");
            return;
        }
        if (hasStatus && to != null) {
            obj.set("billstatus", to);
        }
        DataStore.save(obj);
        result.addSuccessPkId(obj.getPkValue());
    }

    /** The caption (or name) of the first field required for the operation that is blank, in the object or its entry rows. */
    private static String blankRequired(DynamicObject obj, String op) {
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            Object value = p instanceof BasedataProp ? obj.get(p.getName() + "_id") : obj.get(p);
            if (p instanceof CollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p)) {
                    String blank = blankRequired(row, op);
                    if (blank != null) {
                        return blank;
                    }
                }
            }
            if ((p.isMustInput() && ("save".equals(op) || "submit".equals(op)) || op.equals(p.getMustInputOperation()))
                    && (value == null || value.toString().trim().isEmpty()
                    || value instanceof BigDecimal && ((BigDecimal) value).signum() == 0
                    || value instanceof Number && ((Number) value).longValue() == 0 && p instanceof BasedataProp
                    || value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                return p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString();
            }
        }
        return null;
    }
}
