// Stand-in for the host platform: the context of the current request (user and organisation), set by the driver.
package kd.bos.context;

public class RequestContext {

    private static RequestContext current = new RequestContext(1L, 1L);

    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    /** Makes the given context the current one (for the driver of the host). */
    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
