/*
 * Holds a single constant C whose stored text, from getVal, is "C".
 */
package kd.scm.common.enums;

public enum MalStatusEnum {

    C("C");

    private final String val;

    MalStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
