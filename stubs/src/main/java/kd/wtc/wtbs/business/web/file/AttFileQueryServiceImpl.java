/* Stand-in for the companion library's attendance-file query service (working replacement: filters the stored wtp_attfilebase rows). */
package kd.wtc.wtbs.business.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;

/**
 * Queries attendance-file versions (entity {@code wtp_attfilebase}). Every restriction set on the
 * parameter is applied (a null restriction is not):
 * <ul>
 * <li>{@code boid in setBoIds}, {@code boid not in boDelSetIds} (empty = no exclusion);</li>
 * <li>{@code affiliateadminorg in affiliateAdminOrgSetIds}, {@code org in orgSetIds};</li>
 * <li>version validity {@code [bsed, bsled]} (null bsled = open) overlapping {@code [startDate, endDate]};</li>
 * <li>{@code atttag.attendstatus = attStatus.code} (null attStatus = ignored);</li>
 * <li>{@code iscurrentversion = true} when beCurrent is TRUE;</li>
 * <li>{@code usablestatus in usableStatus};</li>
 * <li>{@code datastatus in hisStatus} (null or empty = every data status);</li>
 * <li>the extra {@code qFilter};</li>
 * <li>the org permission: the file's {@code org} must be one of the current user's orgs
 * ({@link PermissionServiceHelper#getUserOrgs}; null = sees all).</li>
 * </ul>
 * An empty {@code in} set matches nothing. Rows are read with the parameter's properties through
 * {@link HRBaseServiceHelper#query}, so dotted reads work.
 */
public class AttFileQueryServiceImpl {

    /** The entity of attendance-file versions. */
    public static final String ENTITY = "wtp_attfilebase";

    private static final AttFileQueryServiceImpl INSTANCE = new AttFileQueryServiceImpl();

    public static AttFileQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The files matching every restriction of the parameter; the org permission applies when
     * {@code authCheck} is TRUE. Never null.
     */
    public List<DynamicObject> queryAttFiles(AttFileQueryParam param) {
        return query(param, Boolean.TRUE.equals(param.getAuthCheck()));
    }

    /**
     * The files matching every restriction of the parameter; the org permission (the user's orgs;
     * appId, formId and permField name no other rule here) applies when {@code orgAuthCheck} is
     * TRUE. {@code authCheck} is not consulted. Never null.
     */
    public List<DynamicObject> queryAttFilesByCustomAuth(AttFileF7QueryParam param) {
        return query(param, Boolean.TRUE.equals(param.getOrgAuthCheck()));
    }

    /**
     * One page (0-based {@code pageIndex}) of the permission-checked files matching the parameter;
     * the org permission always applies.
     */
    public Page<DynamicObject> queryAttFileF7WithPerm(AttFileF7QueryParam param, int pageIndex, int pageSize) {
        List<DynamicObject> all = query(param, true);
        int size = Math.max(pageSize, 0);
        long from = Math.min((long) Math.max(pageIndex, 0) * size, all.size());
        long to = Math.min(from + size, all.size());
        List<DynamicObject> records = new ArrayList<>(all.subList((int) from, (int) to));
        return new Page<>(records);
    }

    /**
     * File versions by primary key (version id), read with the given properties; no other
     * restriction. Null or empty ids give an empty list.
     */
    public List<DynamicObject> queryAttFileByIds(String properties, List<Object> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject[] rows = helper().query(properties, new QFilter[]{new QFilter("id", "in", ids)});
        return toList(rows);
    }

    private List<DynamicObject> query(AttFileQueryParam param, boolean orgPermission) {
        List<QFilter> filters = new ArrayList<>();
        addIn(filters, "boid", param.getSetBoIds());
        Set<Long> excluded = param.getBoDelSetIds();
        if (excluded != null && !excluded.isEmpty()) {
            filters.add(new QFilter("boid", "not in", excluded));
        }
        addIn(filters, "affiliateadminorg", param.getAffiliateAdminOrgSetIds());
        addIn(filters, "org", param.getOrgSetIds());
        if (param.getAttStatus() != null) {
            filters.add(new QFilter("atttag.attendstatus", "=", param.getAttStatus().getCode()));
        }
        if (Boolean.TRUE.equals(param.getBeCurrent())) {
            filters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        }
        addIn(filters, "usablestatus", param.getUsableStatus());
        Set<String> hisStatus = param.getHisStatus();
        if (hisStatus != null && !hisStatus.isEmpty()) {
            filters.add(new QFilter("datastatus", "in", hisStatus));
        }
        Date endDate = param.getEndDate();
        if (endDate != null) {
            filters.add(new QFilter("bsed", "<=", endDate));
        }
        if (param.getqFilter() != null) {
            filters.add(param.getqFilter());
        }
        if (orgPermission) {
            Set<Long> userOrgs = PermissionServiceHelper.getUserOrgs(RequestContext.get().getCurrUserId());
            if (userOrgs != null) {
                filters.add(new QFilter("org", "in", userOrgs));
            }
        }
        if (filters.isEmpty()) {
            filters.add(new QFilter("1", "=", 1));
        }
        QFilter[] filterArray = filters.toArray(new QFilter[0]);

        // The start bound is checked here, where an open end (null bsled) is simply let through.
        Date startDate = param.getStartDate();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : helper().query("id,bsled", filterArray)) {
            Date bsled = row.getDate("bsled");
            if (startDate == null || bsled == null || !bsled.before(startDate)) {
                ids.add(row.getLong("id"));
            }
        }
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        return toList(helper().query(param.getProperties(), new QFilter[]{new QFilter("id", "in", ids)}));
    }

    private static void addIn(List<QFilter> filters, String property, Collection<?> values) {
        if (values != null) {
            filters.add(new QFilter(property, "in", values));
        }
    }

    private static List<DynamicObject> toList(DynamicObject[] rows) {
        return rows == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(rows));
    }

    private static HRBaseServiceHelper helper() {
        return new HRBaseServiceHelper(ENTITY);
    }
}
