/* Stand-in for the companion library's org-tree query (working replacement: walks bos_org.parent in the entity store). */
package kd.wtc.wtbs.business.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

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
        Set<Long> all = new LinkedHashSet<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                if (orgId != null) {
                    all.add(orgId);
                }
            }
        }
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("bos_org");
        Set<Long> frontier = new LinkedHashSet<>(all);
        while (!frontier.isEmpty()) {
            DynamicObject[] children = orgHelper.query("id,parent", new QFilter[]{new QFilter("parent", "in", frontier)});
            Set<Long> next = new LinkedHashSet<>();
            for (DynamicObject child : children) {
                long id = child.getLong("id");
                if (all.add(id)) {
                    next.add(id);
                }
            }
            frontier = next;
        }
        List<Map<String, Object>> result = new ArrayList<>(all.size());
        for (Long id : all) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("orgId", id);
            result.add(map);
        }
        return result;
    }
}
