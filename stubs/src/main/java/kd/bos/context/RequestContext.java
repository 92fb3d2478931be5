// Stand-in for the host platform: the current user, org, tenant and trace id (one per JVM, set by the host's part).
package kd.bos.context;

public class RequestContext {
    /**
     * Shared by all threads, unlike the host's per-thread context.
     */
    private static volatile RequestContext current = new RequestContext();
    private long userId;
    private long orgId;
    private String tenantId = "";
    private String traceId = "trace";

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    /** Makes the given context the current one (the host's part sets the scene with it). */
    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTraceId() {
        return traceId;
    }
}
