/*
 * Effective state of a mall product, with codes A (pending), B (in effect), C (expired) and 0
 * (unknown), each bound to a label from the scm-common bundle. fromVal resolves a stored code and
 * defaults to UNKNOW. getName reloads the label by switching on the code, and toString joins the
 * label stored at initialization with the code.
 */
package kd.scm.malcore.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>Title: ProdEffectStatusEnum</p>
 * 商城商品状态 商品生效状态
 */

public enum ProdEffectStatusEnum {

    INEFFECTIVE(getIneffective(), "A"),
    EFFECTIVE(getEffective(), "B"),
    INVALID(getInvalid(), "C"),

    UNKNOW(getUnknown(), "0");


    private static String getIneffective() {
        return ResManager.loadKDString("待生效", "ProdEffectStatusEnum_0", "scm-common",new Object[0]);
    }

    private static String getEffective() {
        return ResManager.loadKDString("生效中", "ProdEffectStatusEnum_1", "scm-common",new Object[0]);
    }

    private static String getInvalid() {
        return ResManager.loadKDString("已失效", "ProdEffectStatusEnum_2", "scm-common",new Object[0]);
    }

    /**
     * The unknown label looks up the key MallStatusEnum_6 in scm-common, the same key and bundle
     * that the mall listing status uses for its unknown label.
     */
    private static String getUnknown() {
        return ResManager.loadKDString("未知", "MallStatusEnum_6", "scm-common",new Object[0]);
    }


    private String getEnumName(String val) {
        String name = "";
        switch (val) {
            case "A":
                name = getIneffective();
                break;
            case "B":
                name = getEffective();
                break;
            case "C":
                name = getInvalid();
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

    ProdEffectStatusEnum(String name, String val) {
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
     * A null val throws NullPointerException. Any code outside A, B, C and 0, for example "D",
     * returns UNKNOW.
     */
    public static ProdEffectStatusEnum fromVal(String val) {
        for (ProdEffectStatusEnum status : values()) {
            if (val.equals(status.getVal())) {
                return status;
            }
        }
        return UNKNOW;
    }
}
