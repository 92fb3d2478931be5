/*
 * Three short status codes, "C", "D" and "E", read through getValue; e.g. APPROVED yields "D".
 */
package kd.scm.common.enums;

/**
 * 评分任务状态（短代码，页签标识由 代码小写 + "tab" 组成）
 */
public enum SrmScoreStatusEnum {

    ENDED("C"),
    APPROVED("D"),
    UNAPPROVED("E");

    private String value;

    SrmScoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
