/* Stand-in for the platform's permission service (plain stand-in: one per-user setting of visible orgs). */
package kd.bos.servicehelper.permission;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Function and data permissions. One setting serves every check: per user, the orgs whose rows
 * the user may see; a user with no setting (null) sees everything, a user with an empty set has
 * no rights.
 */
public final class PermissionServiceHelper {

    private static final Map<Long, Set<Long>> USER_ORGS = new ConcurrentHashMap<>();

    private PermissionServiceHelper() {
    }

    /** Sets the orgs the user may see; null means the user sees all (stand-in hook). */
    public static void setUserOrgs(long userId, Collection<Long> orgs) {
        if (orgs == null) {
            USER_ORGS.remove(userId);
        } else {
            USER_ORGS.put(userId, Collections.unmodifiableSet(new LinkedHashSet<>(orgs)));
        }
    }

    /** The orgs the user may see, or null when the user sees all. */
    public static Set<Long> getUserOrgs(long userId) {
        return USER_ORGS.get(userId);
    }

    /**
     * Whether the user holds the permission item on the form: true when the user sees all orgs or
     * at least one.
     */
    public static boolean checkPermission(long userId, String appNumber, String formId, String permItemId) {
        Set<Long> orgs = getUserOrgs(userId);
        return orgs == null || !orgs.isEmpty();
    }

    /**
     * Whether the rows of the form's entity (the form id is the entity number) matching the filters
     * pass the user's data rule: true when the user sees all orgs, or when a matching row's
     * {@code org} is one of the user's orgs.
     */
    public static boolean matchDataRule(long userId, String appNumber, String formId, String permItemId,
                                        QFilter[] filters) {
        Set<Long> orgs = getUserOrgs(userId);
        if (orgs == null) {
            return true;
        }
        if (orgs.isEmpty()) {
            return false;
        }
        DynamicObject[] rows = new HRBaseServiceHelper(formId).queryOriginalArray("id,org", filters);
        for (DynamicObject row : rows) {
            if (orgs.contains(row.getLong("org"))) {
                return true;
            }
        }
        return false;
    }
}
