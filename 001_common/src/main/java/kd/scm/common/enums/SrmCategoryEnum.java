/*
 * Holds one status, VALID, whose stored text "C" is returned by getVal.
 */
package kd.scm.common.enums;

/**
 * 供应商品类状态
 */
public enum SrmCategoryEnum {

    VALID("C");

    private String val;

    SrmCategoryEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
