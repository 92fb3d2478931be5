/*
 * Adds per-entry quantities onto numeric fields of stored bills, or subtracts them when the
 * operation is delete or unaudit. For each entry key it loads only the id and the target fields of
 * the bills that hold any of the given entry ids. It then changes the matching rows in memory and
 * saves that batch of bills in one call.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WriteBackUtil {

    /**
     * 反写单据分录数量: 按分录ID累加数量, 删除、反审核时扣减
     *
     * @param entityKey      单据标识
     * @param proListMap     {分录标识:[反写字段]}
     * @param entryIds       分录ID
     * @param entryId_qtyMap 分录ID:数量
     * @param operateKey     操作标识
     */
    public static void writeBackBillForPurOrder(String entityKey, Map<String, List<String>> proListMap, List<Long> entryIds,
                                                Map<String, BigDecimal> entryId_qtyMap, String operateKey) {
        // Decided once, so every field of every row moves the same way; old 5 with qty 2 becomes 7
        // on a forward operation and 3 on delete or unaudit.
        boolean reverse = isReverseOperate(operateKey);
        for (Map.Entry<String, List<String>> proList : proListMap.entrySet()) {
            String entryKey = proList.getKey();
            // The select list comes out as id, entry.id, entry.field...; entry materialentry with
            // [sumreceiptqty] reads "id,materialentry.id,materialentry.sumreceiptqty".
            DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, "id," + entryKey + ".id," + entryKey + "."
                    + String.join("," + entryKey + ".", proList.getValue()), new QFilter[]{new QFilter(entryKey + ".id", "in", entryIds)});
            for (DynamicObject bill : bills) {
                for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                    BigDecimal qty = entryId_qtyMap.get(entry.getPkValue().toString());
                    // A loaded bill can hold rows outside the requested ids; they have no quantity
                    // in the map and stay unchanged.
                    if (qty == null) {
                        continue;
                    }
                    for (String pro : proList.getValue()) {
                        BigDecimal old = CommonUtil.getBigDecimalPro(entry.get(pro));
                        entry.set(pro, reverse ? old.subtract(qty) : old.add(qty));
                    }
                }
            }
            // With no matching bill there is nothing to save, so the save call is skipped.
            if (bills.length > 0) {
                SaveServiceHelper.save(bills);
            }
        }
    }

    /**
     * 删除、反审核扣回已反写的数量
     */
    public static boolean isReverseOperate(String operateKey) {
        // Any other key, null included, counts as a forward operation and adds.
        return "delete".equals(operateKey) || "unaudit".equals(operateKey);
    }
}
