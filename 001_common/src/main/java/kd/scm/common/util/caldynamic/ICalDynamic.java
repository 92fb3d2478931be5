package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分录字段值改变后的联动计算
 */
public interface ICalDynamic {

    /**
     * 分录第 rowIndex 行(从0开始)的字段 fieldKey 改变后, 重算该行的金额字段
     */
    void proChanged(DynamicObject bill, String entryKey, String fieldKey, int rowIndex);
}
