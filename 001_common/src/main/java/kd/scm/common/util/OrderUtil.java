/*
 * Finds collaborative order entry rows from purchase order entry ids in one query.
 */
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrderUtil {

    /**
     * 按采购订单分录ID查询协同订单分录
     *
     * @param poEntryIdList 采购订单分录ID
     * @return 行: id 协同订单ID, entryId 协同订单分录ID, poentryid, pobillid
     */
    public static DynamicObjectCollection querySrcBillInfo(List<Object> poEntryIdList) {
        // One row is returned per matching entry, not per bill, so a bill with two matching
        // entries appears twice with the same id.
        return QueryServiceHelper.query("pur_order", "id, materialentry.id entryId, materialentry.poentryid poentryid, materialentry.pobillid pobillid",
                new QFilter[]{new QFilter("materialentry.poentryid", "in", poEntryIdList)});
    }
}
