/*
 * Codes for e-commerce platforms; each constant carries a fixed text value that getVal returns,
 * e.g. ECPLATFORM_JD gives "2".
 */
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {

    ECPLATFORM_JD("2"),
    ECPLATFORM_SUNING("3"),
    ECPLATFORM_XY("4"),
    ECPLATFORM_CG("5"),
    ECPLATFORM_DL("6"),
    ECPLATFORM_JDPRO("7");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
