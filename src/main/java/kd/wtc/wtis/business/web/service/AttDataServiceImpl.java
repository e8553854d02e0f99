/*
 * Finds which attendance files a scheme covers and which file records the current user may see
 * within a task's period. showAttFileInfoDetails reads the org entry rows of a form object and
 * widens the chosen admin orgs with all their sub-orgs. It then queries files in normal status
 * under those orgs, leaving out the excluded ones, and wraps the resulting ids in a modal
 * ListShowParameter. getAuthAttFileVidSet loads a task, takes its period begin and end dates, and
 * passes them with the given boids to queryAuthAttFile for a permission-checked query. The class
 * is a lazily created singleton and holds no state of its own.
 */
package kd.wtc.wtis.business.web.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.business.org.WTCOrgQuerySupport;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtis.business.web.helper.AttdataGenerateHelper;

public class AttDataServiceImpl {

    private AttDataServiceImpl() {

    }

    /**
     * The holder class is loaded on the first call, so the single instance is created then, once,
     * under the JVM's class-initialisation locking.
     */
    public static AttDataServiceImpl getInstance() {
        return AttDataServiceImpl.AttdataServiceHolder.singleton;
    }

    private static class AttdataServiceHolder {

        private static final AttDataServiceImpl singleton = new AttDataServiceImpl();
    }

    /**
     * Asks for all sub-orgs of the given ids as of the current moment and reads "orgId" from each
     * map. The input ids are then appended, so the result always contains them. For example, input
     * [10] with subs [11, 12] gives [11, 12, 10]. The input list itself is not modified.
     */
    public static List<Long> getSubAdminOrg(List<Long> adminOrgList) {
        List<Map<String, Object>> adminOrgAllSubList = WTCOrgQuerySupport.getInstance()
                .batchGetAllSubOrg(adminOrgList, new Date());
        List<Long> subOrgIdList = adminOrgAllSubList.stream()
                .map(item -> (Long) item.get("orgId"))
                .collect(Collectors.toList());
        subOrgIdList.addAll(adminOrgList);
        return subOrgIdList;
    }
    
    /**
     * 方案控制，可以指定对那些考勤档案对象的人员进行计算
     */
    public Object showAttFileInfoDetails(DynamicObject dynamicObject) {
        // 查询挂靠行政组织，排除人员
        Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> excludeAttFileBoIds = Sets.newHashSetWithExpectedSize(16);
        // This list is always empty when passed here, so the contains check in
        // getSelectAdminOrgAndExcludeAttFile never filters, and every excluded boid is kept.
        List<Long> includeAttFileBoIds = new ArrayList<>(0);
        getSelectAdminOrgAndExcludeAttFile(dynamicObject, adminOrgIds, excludeAttFileBoIds, includeAttFileBoIds);

        // With no admin org chosen, a localized message String is returned instead of a
        // ListShowParameter, so callers must check the returned type.
        if (CollectionUtils.isEmpty(adminOrgIds)) {
            return ResManager.loadKDString("请选择挂靠行政组织。",
                    "AttDataServiceImpl_0", "wtc-wtis-business",
                    new Object[0]);
        }

        Page<DynamicObject> dynamicObjectPage = queryAttFileF7(adminOrgIds, excludeAttFileBoIds);

        return getListShowParameter(dynamicObjectPage);
    }

    /**
     * 构造页面下面的参数对象
     *
     * @param dynamicObjectPage 考勤档案分页数据
     * @return {@code ListShowParameter}
     */
    protected ListShowParameter getListShowParameter(Page<DynamicObject> dynamicObjectPage) {
        List<DynamicObject> listRecords = dynamicObjectPage.getListRecords();
        // The query only requested the "id" property, so each record carries just the id that is
        // read here.
        List<Long> ids = listRecords.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());

        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The list form receives the matched file ids through the custom parameter "ids" rather
        // than through a filter.
        parameter.setCustomParam("ids", ids);
        parameter.setBillFormId("wtp_settlefilequerylist");
        parameter.setHasRight(true);
        // 页面大小
        StyleCss styleCss = new StyleCss();
        // Fixed modal size of 1000 by 600.
        styleCss.setWidth("1000");
        styleCss.setHeight("600");
        parameter.getOpenStyle().setInlineStyleCss(styleCss);

        return parameter;
    }

    /**
     * 查询对应组织下的考勤档案对象
     *
     * @param adminOrgIds          选中的行政组织ids
     * @param excludeAttFileBoIds 需要排除的考勤档案对象id
     * @return 查询出来的考勤档案对象
     */
    protected Page<DynamicObject> queryAttFileF7(Set<Long> adminOrgIds, Set<Long> excludeAttFileBoIds) {
        AttFileF7QueryParam attFileF7QueryParam = new AttFileF7QueryParam(false);
        attFileF7QueryParam.setProperties("id");
        attFileF7QueryParam.setAffiliateAdminOrgSetIds(adminOrgIds);
        attFileF7QueryParam.setBoDelSetIds(excludeAttFileBoIds);
        attFileF7QueryParam.setFormId("wtis_payattdatainfo");
        attFileF7QueryParam.setAppId("wtte");
        attFileF7QueryParam.setPermField("attfile");
        attFileF7QueryParam.setAttStatus(AttStatusEnum.ATT_NORMAL);
        // Page 0 with a page size of 1000000 fetches the matches in one page, and records beyond
        // that size are not returned.
        return AttFileQueryServiceImpl.getInstance().queryAttFileF7WithPerm(attFileF7QueryParam, 0, 1000000);
    }

    /**
     * 获取勾选的行政组织以及排除的人员
     *
     * @param dataEntity          准备数据的时候选择的页面元数据
     * @param adminOrgIds          选中的行政组织ids
     * @param excludeAttFileBoIds 需要排除的考勤档案对象id
     */
    protected void getSelectAdminOrgAndExcludeAttFile(DynamicObject dataEntity, Set<Long> adminOrgIds,
                                                      Set<Long> excludeAttFileBoIds, List<Long> includeAttFileBoIds) {
        DynamicObjectCollection orgColl = dataEntity.getDynamicObjectCollection("orgentity");
        if (CollectionUtils.isEmpty(orgColl)) {
            return;
        }
        for (DynamicObject entryOrgDy : orgColl) {
            // Only rows whose orgtype is "haos_adminorghrf7" contribute. Rows of other org types,
            // along with their exclusion lists, are ignored.
            if ("haos_adminorghrf7".equals(entryOrgDy.getString("orgtype"))) {
                Long orgId = entryOrgDy.getLong("org.id");
                // A null or 0 org id means the row has no org set, so nothing is added. The row's
                // exclusion list is still read.
                if (orgId != null && !orgId.equals(0L)) {
                    adminOrgIds.add(entryOrgDy.getLong("org.id"));
                }

                DynamicObjectCollection excludePersonColl =
                        entryOrgDy.getDynamicObjectCollection("excludeattperson");
                if (CollectionUtils.isEmpty(excludePersonColl)) {
                    continue;
                }
                excludePersonColl.forEach((excludePersonDy) -> {
                    // Exclusion entries with an empty fbasedataid are skipped. The file's boid is
                    // collected, not its record id, matching setBoDelSetIds in queryAttFileF7.
                    DynamicObject dynamicObject = excludePersonDy.getDynamicObject("fbasedataid");
                    if (dynamicObject == null) {
                        return;
                    }
                    long attFileBoId = dynamicObject.getLong("boid");
                    if (!includeAttFileBoIds.contains(attFileBoId)) {
                        excludeAttFileBoIds.add(attFileBoId);
                    }

                });
            }
        }
        // Expansion runs once, after all rows are read, so sub-orgs of every chosen org are added.
        // Because adminOrgIds is a Set, ids returned twice collapse.
        if (!CollectionUtils.isEmpty(adminOrgIds)) {
            List<Long> subOrgIdList = getSubAdminOrg(Lists.newArrayList(adminOrgIds));
            adminOrgIds.addAll(subOrgIdList);
        }
    }

    /**
     * 根据属期以及考勤档案id查询有权限的考勤档案
     */
    public Set<Long> getAuthAttFileVidSet(List<Long> attFileBoIdList, Long taskId) {
        // Loads the task by id. If no task is found, an empty set is returned.
        DynamicObject[] attTaskDyArr = AttdataGenerateHelper.getInstance().loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", taskId)});
        if (null != attTaskDyArr && attTaskDyArr.length > 0) {
            DynamicObject attPeriodEntryDy = attTaskDyArr[0].getDynamicObject("attperiodentry");
            Date periodStartDate = attPeriodEntryDy.getDate("begindate");
            Date periodEndDate = attPeriodEntryDy.getDate("enddate");
            List<DynamicObject> authAttFileDys = queryAuthAttFile(attFileBoIdList, periodStartDate, periodEndDate);
            // The result holds the record "id" values of the permitted files, not the boids that
            // were passed in.
            return authAttFileDys.stream()
                    .map(attFile -> attFile.getLong("id"))
                    .collect(Collectors.toSet());
        }
        return Sets.newHashSet();
    }

    /**
     * 查询当前用户在属期范围内有权限的档案记录
     *
     * @param attFileBoIdList 考勤档案boid
     * @return List<DynamicObject>
     */
    public List<DynamicObject> queryAuthAttFile(List<Long> attFileBoIdList, Date periodStartDate, Date periodEndDate) {
        // Copying into a set drops duplicate boids before the query.
        Set<Long> attFileBoIdSet = new HashSet<>(attFileBoIdList);
        List<DynamicObject> resAttFileList = Lists.newArrayListWithExpectedSize(10);
        AttFileF7QueryParam attFileQueryParam = new AttFileF7QueryParam(false);
        attFileQueryParam.setSetBoIds(attFileBoIdSet);
        attFileQueryParam.setBeCurrent(Boolean.FALSE);
        attFileQueryParam.setOrgAuthCheck(true);
        attFileQueryParam.setAppId("wtte");
        attFileQueryParam.setFormId("wtis_payattdatainfo");
        attFileQueryParam.setPermField("attfile");

        //档案有效期
        attFileQueryParam.setStartDate(periodStartDate);
        attFileQueryParam.setEndDate(periodEndDate);
        attFileQueryParam.setAttStatus(AttStatusEnum.ATT_NORMAL);
        // 获取可用状态
        attFileQueryParam.setUsableStatus(Sets.newHashSet("0", "-1"));
        List<DynamicObject> attFileDyList = AttFileQueryServiceImpl.getInstance().queryAttFilesByCustomAuth(attFileQueryParam);
        // A null or empty query result leaves resAttFileList empty, so this method never returns
        // null.
        if (WTCCollections.isNotEmpty(attFileDyList)) {
            resAttFileList.addAll(attFileDyList);
        }
        return resAttFileList;
    }
}
