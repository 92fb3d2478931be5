/*
 * Turns the delivery quantities collected in a CheckWriteDataEntity into a write-back on the
 * target bill's materialentry rows, handing the load, add-or-subtract and save to WriteBackUtil.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.scm.common.util.check.CheckWriteDataEntity;

public class SaloutUtil {

    /**
     * 反写销售发货单分录的收货或入库数量
     *
     * @param writeData  待反写数据
     * @param writePro   反写字段 sumreceiptqty/suminstockqty
     * @param operateKey 操作标识
     */
    public static void updateReciptQtyOrInstockQtyEx(CheckWriteDataEntity writeData, String writePro, String operateKey) {
        Map<String, BigDecimal> qtyMap = writeData.getSaloutWriteBackMap();
        // An empty map means nothing to write back, so no bill is loaded or saved.
        if (qtyMap.isEmpty()) {
            return;
        }
        List<Long> entryIds = new ArrayList<>(qtyMap.size());
        // Keys are entry ids held as strings; a non-numeric key makes Long.valueOf throw before
        // any bill is touched.
        for (String entryId : qtyMap.keySet()) {
            entryIds.add(Long.valueOf(entryId));
        }
        // Only the materialentry rows and the single field writePro are changed; entryIds narrows
        // the load, while qtyMap supplies the amount per row.
        WriteBackUtil.writeBackBillForPurOrder(writeData.getTarEntityKey(),
                Collections.singletonMap("materialentry", Collections.singletonList(writePro)), entryIds, qtyMap, operateKey);
    }
}
