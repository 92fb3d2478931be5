/*
 * Builds an ICalDynamic that reruns Cal4MultCurrencyObj.calRowAmount on the changed row only, at
 * the header curr precision rather than the row's quote currency; fieldKey is ignored.
 */
package kd.scm.common.util.caldynamic;

import kd.scm.common.util.cal.Cal4MultCurrencyObj;

/**
 * 创建联动计算: 行金额由数量、单价、含税单价、税率和折扣率算出, 按表头结算币别(curr)的金额精度
 */
public class CalDynamicFactory {

    public ICalDynamic createCal() {
        return (bill, entryKey, fieldKey, rowIndex) -> Cal4MultCurrencyObj.calRowAmount(
                bill.getDynamicObjectCollection(entryKey).get(rowIndex),
                Cal4MultCurrencyObj.getAmtPrecision(bill.getDynamicObject("curr")));
    }
}
