/*
 * Mall goods listing status. Each constant pairs a localized label with a one-character stored
 * code, A to F, or 0 for unknown. fromVal maps a stored code back to a constant and falls back to
 * UNKNOW. getName reloads the label from the scm-common bundle on every call by switching on the
 * code, while toString uses the label captured when the enum was initialized and joins it to the
 * code with a colon.
 */
package kd.scm.malcore.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>Title: MallStatusEnum</p>
 * 商城商品状态
 */

public enum MallStatusEnum {

    UNSOLD(getUnsold(), "A"),
    SOLD(getSold(), "B"),
    SOLDOUT(getSoldOut(), "C"),
    BACKMODIFY(getBackModify(), "D"),
    AUDITING(getAuditing(), "E"),
    TEMPSTATUS(getTempStatus(), "F"),
    UNKNOW(getUnknown(), "0");


    private static String getUnsold() {
        return ResManager.loadKDString("待上架", "MallStatusEnum_0", "scm-common",new Object[0]);
    }

    private static String getSold() {
        return ResManager.loadKDString("已上架", "MallStatusEnum_1", "scm-common",new Object[0]);
    }

    private static String getSoldOut() {
        return ResManager.loadKDString("已下架", "MallStatusEnum_2", "scm-common",new Object[0]);
    }

    private static String getBackModify() {
        return ResManager.loadKDString("退回修改", "MallStatusEnum_3", "scm-common",new Object[0]);
    }

    private static String getAuditing() {
        return ResManager.loadKDString("审批中", "MallStatusEnum_4", "scm-common",new Object[0]);
    }

    private static String getTempStatus() {
        return ResManager.loadKDString("暂存", "MallStatusEnum_5", "scm-common",new Object[0]);
    }

    private static String getUnknown() {
        return ResManager.loadKDString("未知", "MallStatusEnum_6", "scm-common",new Object[0]);
    }


    /**
     * The empty-string default is reached only for a code outside the seven constants. getName
     * passes only this constant's own code, and the constructor calls never supply another.
     */
    private String getEnumName(String val) {
        String name = "";
        switch (val) {
            case "A":
                name = getUnsold();
                break;
            case "B":
                name = getSold();
                break;
            case "C":
                name = getSoldOut();
                break;
            case "D":
                name = getBackModify();
                break;
            case "E":
                name = getAuditing();
                break;
            case "F":
                name = getTempStatus();
                break;
            case "0":
                name = getUnknown();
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

    public String getName() {
        return getEnumName(this.val);
    }

    public String getVal() {
        return val;
    }

    @Override
    public String toString() {
        return this.name + ":" + this.val;
    }

    /**
     * val.equals is called first, so a null val throws NullPointerException instead of returning
     * UNKNOW. Matching is case-sensitive, so "a" gives UNKNOW.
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
