/* Stand-in for the companion library's data-permission service interface (plain stand-in: the interface). */
package kd.wtc.wtbs.business.auth;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * The user's data-permission rule as a filter.
 */
public interface IWTCDataPermissionService {

    /**
     * The rule of {@code userId} on {@code propKey} (an org field, e.g. {@code attfile.org}) of the
     * entity; never null: a match-all filter when the user is unrestricted.
     */
    QFilter getDataRule(long userId, String appId, String entityNumber, String propKey, String permItemId,
                        Map<String, Object> extra);
}
