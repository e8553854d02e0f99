/* Stand-in for the platform's org service (working replacement: walks the bos_org rows' parent references). */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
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
     * Every org below the given ones, level by level, with the given orgs first when
     * {@code includeSelf}; no duplicates.
     *
     * @param viewNumber  the org view (e.g. "26"); one tree serves every view here
     * @param orgIds      the starting orgs
     * @param includeSelf whether the starting orgs are part of the answer
     */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        Set<Long> all = new LinkedHashSet<>();
        if (orgIds != null) {
            orgIds.stream().filter(orgId -> orgId != null).forEach(all::add);
        }
        Set<Long> starts = new LinkedHashSet<>(all);
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("bos_org");
        Set<Long> frontier = starts;
        while (!frontier.isEmpty()) {
            Set<Long> next = new LinkedHashSet<>();
            for (DynamicObject child : orgHelper.query("id", new QFilter[]{new QFilter("parent", "in", frontier)})) {
                if (all.add(child.getLong("id"))) {
                    next.add(child.getLong("id"));
                }
            }
            frontier = next;
        }
        if (!includeSelf) {
            all.removeAll(starts);
        }
        return new ArrayList<>(all);
    }
}
