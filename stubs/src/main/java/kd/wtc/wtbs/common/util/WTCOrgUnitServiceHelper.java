/* Stand-in for the companion library's org-unit lookups (working replacement: reads bos_org rows). */
package kd.wtc.wtbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class WTCOrgUnitServiceHelper {

    private WTCOrgUnitServiceHelper() {
    }

    /**
     * The HR root admin org: the {@code bos_org} row without a parent that has the smallest id,
     * or 0 when there is none.
     */
    public static long getHRDefaultRootOrgId() {
        DynamicObject[] orgs = new HRBaseServiceHelper("bos_org")
                .queryOriginalArray("id,parent", new QFilter[]{new QFilter("1", "=", 1)});
        long rootId = 0L;
        for (DynamicObject org : orgs) {
            long id = org.getLong("id");
            if (org.getLong("parent") == 0L && id != 0L && (rootId == 0L || id < rootId)) {
                rootId = id;
            }
        }
        return rootId;
    }
}
