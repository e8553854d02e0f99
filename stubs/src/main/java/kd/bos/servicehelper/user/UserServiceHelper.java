/* Stand-in for the platform's user service (plain stand-in: reads the request context). */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/**
 * User lookups.
 */
public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** The current request's user id. */
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
