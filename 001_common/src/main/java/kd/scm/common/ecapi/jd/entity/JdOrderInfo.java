/*
 * Holds one JD order's number and state as bound from the JD order state answer; a plain bean with
 * getters and setters.
 */
package kd.scm.common.ecapi.jd.entity;

public class JdOrderInfo {

    private String jdOrderId;
    private String state;

    public String getJdOrderId() {
        return jdOrderId;
    }

    public void setJdOrderId(String jdOrderId) {
        this.jdOrderId = jdOrderId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
