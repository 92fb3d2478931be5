/*
 * Maps the one-letter type codes used in product-info change records to localized display labels
 * loaded through ResManager from the scm-malcore-common resource set. Each constant stores its
 * label, resolved once when the enum initializes, together with its code. getName resolves the
 * label again from the code on every call. toString uses the stored label instead. fromVal turns a
 * stored code back into a constant and falls back to UNKNOW, so callers such as the change-handler
 * factory always get a non-null constant for a non-null code.
 */
package kd.scm.malcore.util.prodinfochange.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ProdInfoChangeTypeEnum {
    /** 字符串型字段*/
    CHAR(getChar(), "S"),
    /** 数值型字段*/
    NUM(getNum(), "N"),
    /** 日期类型字段*/
    DATE(getDate(), "D"),
    /**  整型字段 */
    INTEGER(getInteger(),"I"),
    /** 布尔字段 */
    BOOLEAN(getBoolean(),"B"),
    /** 基础资料字段*/
    BASEDATA(getBaseData(), "Z"),
    /**附件 */
    ATTACHMENT(getAttachment(), "A"),
    /** 分录 */
    ENTRY(getEntry(), "E"),
    /**  图片字段 */
    PICTURE(getPicture(), "P"),
    /**  大文本 */
    LARGETTEXT(getLargeText(), "L"),
    /** 未知类型*/
    UNKNOW(getUnknown(), "0");

    /** 获取字符串 */
    private static String getChar() {
        return ResManager.loadKDString("字符", "ProdInfoChangeTypeEnum_0", "scm-malcore-common");
    }
    /** 获取数值*/
    private static String getNum() {
        return ResManager.loadKDString("数值", "ProdInfoChangeTypeEnum_1", "scm-malcore-common");
    }
    /** 获取日期*/
    private static String getDate() {
        return ResManager.loadKDString("日期", "ProdInfoChangeTypeEnum_2", "scm-malcore-common");
    }
    /** 获取整数*/
    private static String getInteger() {
        return ResManager.loadKDString("整数", "ProdInfoChangeTypeEnum_3", "scm-malcore-common");
    }
    /** 获取布尔*/
    private static String getBoolean() {
        return ResManager.loadKDString("布尔", "ProdInfoChangeTypeEnum_4",  "scm-malcore-common");
    }
    /** 基础资料*/
    private static String getBaseData() {
        return ResManager.loadKDString("基础资料", "ProdInfoChangeTypeEnum_5", "scm-malcore-common");
    }
    /** 附件*/
    private static String getAttachment() {
        return ResManager.loadKDString("附件", "ProdInfoChangeTypeEnum_7", "scm-malcore-common");
    }
    /** 分录*/
    private static String getEntry() {
        return ResManager.loadKDString("分录", "ProdInfoChangeTypeEnum_8", "scm-malcore-common");
    }
    /** 图片*/
    private static String getPicture() {
        return ResManager.loadKDString("图片", "ProdInfoChangeTypeEnum_9", "scm-malcore-common");
    }
    /** 大文本*/
    private static String getLargeText() {
        return ResManager.loadKDString("大文本", "ProdInfoChangeTypeEnum_10", "scm-malcore-common");
    }

    /** 未知 */
    private static String getUnknown() {
        return ResManager.loadKDString("未知", "ProdInfoChangeTypeEnum_6", "scm-malcore-common");
    }
    /**
     * Resolves a code to its label by calling the matching loader again. Every code a constant
     * holds has a case here, so the empty-string default is reached only for codes outside the
     * enum.
     */
    private String getEnumName(String val){
        String name = "";
        switch (val){
            case "S":
                name = getChar();
                break;
            case "N":
                name = getNum();
                break;
            case "D":
                name = getDate();
                break;
            case "I":
                name = getInteger();
                break;
            case "B":
                name = getBoolean();
                break;
            case "Z":
                name = getBaseData();
                break;
            case "A":
                name = getAttachment();
                break;
            case "E":
                name = getEntry();
                break;
            case "P":
                name = getPicture();
                break;
            case "L":
                name = getLargeText();
                break;
            case "0":
                name = getUnknown();
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Label captured at enum initialization; only toString reads it, while getName ignores it.
     */
    private String name;
    private String val;

    ProdInfoChangeTypeEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }
    /**
     * Goes through the code rather than the stored name, so the label comes from a fresh
     * ResManager lookup each time it is asked for.
     */
    public String getName() {
        return getEnumName(val);
    }

    public String getVal() {
        return val;
    }

    @Override
    public String toString() {
        // Joins the stored label and the code with a colon, e.g. the CHAR constant yields its
        // label followed by ":S".
        return name + ":" + val;
    }

    /**
     * Linear scan over all constants comparing codes. An unmatched code such as "X" returns
     * UNKNOW, the same result as "0". A null argument throws NullPointerException because equals
     * is called on it.
     */
    public static ProdInfoChangeTypeEnum fromVal(String val) {
        ProdInfoChangeTypeEnum[] values = ProdInfoChangeTypeEnum.values();
        for (ProdInfoChangeTypeEnum status : values) {
            if (val.equals(status.getVal())) {
                return status;
            }
        }
        return UNKNOW;
    }

}
