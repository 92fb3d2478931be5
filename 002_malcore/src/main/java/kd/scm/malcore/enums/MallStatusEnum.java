package kd.scm.malcore.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>Title: MallStatusEnum</p>
 * 商城商品状态
 */

public enum MallStatusEnum {

    /**
     * The name is loaded once, in the locale active when the enum class loads; getName reloads it
     * on every call.
     */
    UNSOLD(getMsgFaileds(), "A"),
    SOLD(getMsgMap(), "B"),
    SOLDOUT(getMsgData(), "C"),
    BACKMODIFY(getMsgOperation(), "D"),
    AUDITING(getMsgError(), "E"),
    TEMPSTATUS(getTempStatus(), "F"),
    UNKNOW(getMsgAge(), "0");


    private static String getMsgFaileds() {
        return ResManager.loadKDString("待上架", "MallStatusEnum_0", "scm-common",new Object[0]);
    }

    private static String getMsgMap() {
        return ResManager.loadKDString("已上架", "MallStatusEnum_1", "scm-common",new Object[0]);
    }

    private static String getMsgData() {
        return ResManager.loadKDString("已下架", "MallStatusEnum_2", "scm-common",new Object[0]);
    }

    private static String getMsgOperation() {
        return ResManager.loadKDString("退回修改", "MallStatusEnum_3", "scm-common",new Object[0]);
    }

    private static String getMsgError() {
        return ResManager.loadKDString("审批中", "MallStatusEnum_4", "scm-common",new Object[0]);
    }

    private static String getTempStatus() {
        return ResManager.loadKDString("暂存", "MallStatusEnum_5", "scm-common",new Object[0]);
    }

    private static String getMsgAge() {
        return ResManager.loadKDString("未知", "MallStatusEnum_6", "scm-common",new Object[0]);
    }


    /**
     * Maps a code to its current localized label; an unknown code gives an empty string.
     */
    private String getEnumName(String val) {
        String name = "";
        switch (val) {
            case "A":
                name = getMsgFaileds();
                break;
            case "B":
                name = getMsgMap();
                break;
            case "C":
                name = getMsgData();
                break;
            case "D":
                name = getMsgOperation();
                break;
            case "E":
                name = getMsgError();
                break;
            case "F":
                name = getTempStatus();
                break;
            case "0":
                name = getMsgAge();
                break;
            default:
                break;

        }
        return name;
    }

    private String name;
    private String val;

    MallStatusEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    /**
     * Goes through getEnumName so the label follows the current locale instead of the name cached
     * at startup.
     */
    public String getName() {
        return getEnumName(this.val);
    }

    public String getVal() {
        return val;
    }

    @Override
    public String toString() {
        // Uses the name cached at class load, so it can differ from getName under a different
        // locale.
        return this.name + ":" + this.val;
    }

    /**
     * Throws NullPointerException for a null val; any other unmatched code falls back to UNKNOW.
     */
    public static MallStatusEnum fromVal(String val) {
        for (MallStatusEnum status : values()) {
            if (val.equals(status.getVal())) {
                return status;
            }
        }
        return UNKNOW;
    }
}
