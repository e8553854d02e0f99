/* Stand-in for the companion library's org-tree query (working replacement: the platform org service's walk over bos_org.parent). */
package kd.wtc.wtbs.business.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.org.OrgServiceHelper;

/**
 * Org subtrees over {@code bos_org} rows linked by {@code parent}.
 */
public class WTCOrgQuerySupport {

    private static final WTCOrgQuerySupport INSTANCE = new WTCOrgQuerySupport();

    public static WTCOrgQuerySupport getInstance() {
        return INSTANCE;
    }

    /**
     * One map {@code {"orgId": Long}} for each given org and each of its descendants (given orgs
     * first, then level by level; each id once). The org rows carry no validity dates here, so
     * {@code date} does not restrict.
     */
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date) {
        List<Long> all = OrgServiceHelper.getAllSubordinateOrgs("01", orgIds, true);
        List<Map<String, Object>> result = new ArrayList<>(all.size());
        for (Long id : all) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("orgId", id);
            result.add(map);
        }
        return result;
    }
}
