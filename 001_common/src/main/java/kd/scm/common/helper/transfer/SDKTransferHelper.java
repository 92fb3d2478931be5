/*
 * Copies values from a data row into a map keyed by target entry property names, and turns each
 * value into text.
 */
package kd.scm.common.helper.transfer;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SDKTransferHelper {

    /**
     * 按属性对照取出数据行的值
     *
     * @param dataRow          数据行
     * @param batchExtEntryPro {数据行属性:目标分录属性}
     * @return {目标分录属性:值}, 空值不返回
     */
    public static Map<String, String> executeTransfer(DynamicObject dataRow, Map<String, String> batchExtEntryPro) {
        Map<String, String> result = new HashMap<>(batchExtEntryPro.size());
        for (Map.Entry<String, String> pro : batchExtEntryPro.entrySet()) {
            Object value = dataRow.get(pro.getKey());
            // A referenced object is replaced by its primary key, so a base data field yields its
            // id text, e.g. "1001", instead of the object's text.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null) {
                result.put(pro.getValue(), String.valueOf(value));
            }
        }
        return result;
    }
}
