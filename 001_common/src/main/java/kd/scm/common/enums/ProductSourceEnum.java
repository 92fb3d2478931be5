/*
 * Product source codes; PRODUCTSOURCE_JD is stored as the text "2", which getVal returns.
 */
package kd.scm.common.enums;

public enum ProductSourceEnum {

    PRODUCTSOURCE_JD("2");

    private final String val;

    ProductSourceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
