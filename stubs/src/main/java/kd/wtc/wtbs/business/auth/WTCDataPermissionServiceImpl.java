/* Stand-in for the companion library's data-permission service (working replacement: reads the permission stand-in's user orgs). */
package kd.wtc.wtbs.business.auth;

import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Builds the data rule from the orgs the user may see ({@link PermissionServiceHelper#getUserOrgs}).
 */
public class WTCDataPermissionServiceImpl implements IWTCDataPermissionService {

    private static final WTCDataPermissionServiceImpl INSTANCE = new WTCDataPermissionServiceImpl();

    public static WTCDataPermissionServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * {@code propKey in (user's orgs)}, or the match-all {@code 1 = 1} when the user sees all orgs.
     */
    @Override
    public QFilter getDataRule(long userId, String appId, String entityNumber, String propKey, String permItemId,
                               Map<String, Object> extra) {
        Set<Long> orgs = PermissionServiceHelper.getUserOrgs(userId);
        if (orgs == null) {
            return new QFilter("1", "=", 1);
        }
        return new QFilter(propKey, "in", orgs);
    }
}
