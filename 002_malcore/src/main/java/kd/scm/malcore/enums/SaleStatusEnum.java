/*
 * Sale availability of goods: sellable, not sellable, sellable in some regions, hidden, or
 * unknown, under codes A to D and 0. Labels come from the scm-pmm-common bundle, except the hidden
 * state, whose label is a fixed dash with no lookup. fromVal turns a stored code into a constant
 * and falls back to UNKNOW.
 */
package kd.scm.malcore.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>Title: SaleStatusEnum</p>
 * 商品的销售状态
 */
public enum SaleStatusEnum {
    SALE(getSale(), "A"),
    UNSALE(getUnsale(), "B"),
    PARTSALE(getPartSale(), "C"),
    HIDE(getHide(), "D"),
    UNKNOW(getUnknown(), "0");


    private static String getSale() {
        return ResManager.loadKDString("可售", "SaleStatusEnum_0", "scm-pmm-common",new Object[0]);
    }

    private static String getUnsale() {
        return ResManager.loadKDString("不可售", "SaleStatusEnum_1", "scm-pmm-common",new Object[0]);
    }

    private static String getPartSale() {
        return ResManager.loadKDString("部分区域可售", "SaleStatusEnum_2", "scm-pmm-common",new Object[0]);
    }

    private static String getHide() {
        return "—";
    }

    private static String getUnknown() {
        // Looks up the key MallStatusEnum_6 in the scm-pmm-common bundle, not in scm-common.
        return ResManager.loadKDString("未知", "MallStatusEnum_6", "scm-pmm-common",new Object[0]);
    }


    private String getEnumName(String val) {

        String name = "";
        switch (val) {

            case "A":
                name = getSale();
                break;
            case "B":
                name = getUnsale();
                break;
            case "C":
                name = getPartSale();
                break;
            case "D":
                name = getHide();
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
     * Both fields are final and are set when each constant is built. toString reads them, while
     * getName recomputes the label from val.
     */
    private final String name;
    private final String val;

    SaleStatusEnum(String name, String val) {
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
     * A null val throws NullPointerException. "D" returns HIDE, and any unmatched code returns
     * UNKNOW.
     */
    public static SaleStatusEnum fromVal(String val) {
        for (SaleStatusEnum status : values()) {
            if (val.equals(status.getVal())) {
                return status;
            }
        }
        return UNKNOW;
    }
}
