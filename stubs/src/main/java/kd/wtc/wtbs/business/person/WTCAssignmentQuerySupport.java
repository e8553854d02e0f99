/* Stand-in for the companion library's assignment query (working replacement: reads hrpi_empposorgrel rows from the entity store). */
package kd.wtc.wtbs.business.person;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Employee-position-org relations ({@code hrpi_empposorgrel}).
 */
public final class WTCAssignmentQuerySupport {

    private WTCAssignmentQuerySupport() {
    }

    /**
     * The relation rows with the given ids, read with {@code selectProps}, keyed by id; ids
     * without a row are absent. Null or empty ids give an empty map.
     */
    public static Map<Long, DynamicObject> queryJobDetailsMapByIds(Set<Long> empPosOrgRelIds, String selectProps) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        if (empPosOrgRelIds == null || empPosOrgRelIds.isEmpty()) {
            return result;
        }
        String select = selectProps == null || selectProps.trim().isEmpty() ? "id,isdeleted" : selectProps;
        DynamicObject[] rows = new HRBaseServiceHelper("hrpi_empposorgrel")
                .query(select, new QFilter[]{new QFilter("id", "in", empPosOrgRelIds)});
        for (DynamicObject row : rows) {
            result.putIfAbsent(row.getLong("id"), row);
        }
        return result;
    }
}
