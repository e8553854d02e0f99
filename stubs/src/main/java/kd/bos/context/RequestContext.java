/* Stand-in for the platform's request context (plain stand-in: one shared context holding the current user and org). */
package kd.bos.context;

/**
 * The current request's user and org. One context is shared by every thread (not thread-local), so
 * a value set by an example or a test is seen by the tasks it runs.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private volatile long currUserId;

    private volatile long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
