/* Stand-in for the platform's org service (working replacement: walks the bos_org rows' parent references). */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Org tree queries over the stored {@code bos_org} rows (field {@code parent} references the
 * parent org). This stand-in keeps one tree for every org view.
 */
public final class OrgServiceHelper {

    private OrgServiceHelper() {
    }

    /**
     * Every org below the given ones (children, grandchildren, ...), with the given orgs first when
     * {@code includeSelf}; no duplicates.
     *
     * @param viewNumber  the org view (e.g. "26"); one tree serves every view here
     * @param orgIds      the starting orgs
     * @param includeSelf whether the starting orgs are part of the answer
     */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject[] orgs = new HRBaseServiceHelper("bos_org")
                .queryOriginalArray("id,parent", new QFilter[]{new QFilter("1", "=", 1)});
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject org : orgs) {
            long parent = org.getLong("parent");
            if (parent != 0L) {
                children.computeIfAbsent(parent, key -> new ArrayList<>()).add(org.getLong("id"));
            }
        }
        Set<Long> result = new LinkedHashSet<>();
        Set<Long> seen = new LinkedHashSet<>();
        Deque<Long> queue = new ArrayDeque<>();
        for (Long orgId : orgIds) {
            if (orgId != null && seen.add(orgId)) {
                queue.add(orgId);
                if (includeSelf) {
                    result.add(orgId);
                }
            }
        }
        while (!queue.isEmpty()) {
            Long current = queue.poll();
            for (Long child : children.getOrDefault(current, new ArrayList<>())) {
                result.add(child);
                if (seen.add(child)) {
                    queue.add(child);
                }
            }
        }
        return new ArrayList<>(result);
    }
}
