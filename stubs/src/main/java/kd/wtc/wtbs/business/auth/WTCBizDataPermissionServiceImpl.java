/* Stand-in for the companion library's business-data permission service (working replacement: reads the permission stand-in's user orgs). */
package kd.wtc.wtbs.business.auth;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Which org the current user holds business-data permission on.
 */
public class WTCBizDataPermissionServiceImpl {

    private static final WTCBizDataPermissionServiceImpl INSTANCE = new WTCBizDataPermissionServiceImpl();

    public static WTCBizDataPermissionServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The smallest org id the current user may see; for a user who sees all orgs, the current
     * request org. 0 when there is none (no permitted org, or no request org).
     */
    public long getUserHasPerOrgId(String entityNumber, String appId) {
        RequestContext context = RequestContext.get();
        Set<Long> orgs = PermissionServiceHelper.getUserOrgs(context.getCurrUserId());
        if (orgs == null) {
            return context.getOrgId();
        }
        return orgs.stream().filter(id -> id != null && id != 0L).mapToLong(Long::longValue).min().orElse(0L);
    }
}
