/*
 * Collects attendance files for an attendance period from two sources: an organisation scope in
 * the params map and an explicit list of file ids. It merges them into one list with a single file
 * per boid. Both lookups also append the employee ids they find into the caller's allPersonIds
 * list. The org-scope lookup also appends resolved sub-organisation ids into the caller's
 * ADMIN_ORG_ID_LIST.
 */
package kd.wtc.wtis.business.web.attdataintegrate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.org.WTCOrgQuerySupport;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;

/**
 * @description 考勤数据获取方案
 */
public class AttDataAddHelper {

    private static final Log LOG = LogFactory.getLog(AttDataAddHelper.class);

    /**
     * 考勤档案获取
     * 1、分别按组织范围和人员范围取数
     * 2、然后按boid合并去重
     */
    public static List<DynamicObject> getAttDataAddFiles(Map<String,Object> params, List<Long >attFileIds,List<Long> allPersonIds){
        // The org query runs first and the person query second. In the merge the person-range file
        // replaces an org-range file with the same boid.
        List<DynamicObject > OrgRangeList = queryAttFilesByOrgRange(params,allPersonIds);
        List<DynamicObject > PersonRangeList = queryAttFilesByPersonRange(attFileIds,allPersonIds);
        //去重处理
        return remDuplicateAttFiles(OrgRangeList,PersonRangeList);
    }

    /**
     * 查询条件
     * @param params ORG_ID_LIST（业务组织范围）
     *               ADMIN_ORG_ID_LIST（行政组织范围）
     *               EXCLUDE_FILE_LIST（排除档案范围）
     *               attperiodId（考勤期间）
     */
    public static List<DynamicObject> queryAttFilesByOrgRange(Map<String,Object> params,List<Long> allPersonIds) {
        // Early returns hand back this empty mutable list, never null.
        List<DynamicObject> attFiles = new ArrayList<>(16);
        //业务组织
        List<Long> orgList = (List<Long>) params.get("ORG_ID_LIST");
        // 行政组织ID列表
        List<Long> adminOrgList = (List<Long>) params.get("ADMIN_ORG_ID_LIST");
        // With no business or administrative org scope nothing is queried, but the person-range
        // query can still supply files.
        if(CollectionUtils.isEmpty(orgList) && CollectionUtils.isEmpty(adminOrgList)){
            return attFiles;
        }
        //排除人员范围
        List<Long> excludeSet =  (List<Long>) params.get("EXCLUDE_FILE_LIST");
        //获取业务组织的所有子集
        List<Long> orgAllSubList = Lists.newArrayListWithExpectedSize(10);
        //获取行政组织的所有子集
        List<Map<String, Object>> adminOrgAllSubList = Lists.newArrayListWithExpectedSize(10);
        //排除集合
        Set<Long>  excludeBoSet = new HashSet<>(10);
        if (!CollectionUtils.isEmpty(orgList)) {
            orgAllSubList = OrgServiceHelper.getAllSubordinateOrgs("26", orgList, true);
        }
        if (!CollectionUtils.isEmpty(adminOrgList)) {
            // Sub-organisations are resolved as of the current time, not the attendance period's
            // dates.
            adminOrgAllSubList = WTCOrgQuerySupport.getInstance().batchGetAllSubOrg(adminOrgList, new Date());
        }
        // Covers org ids that were given but resolve to no sub-organisations.
        if(CollectionUtils.isEmpty(orgAllSubList) && CollectionUtils.isEmpty(adminOrgAllSubList)){
            LOG.info("AttDataAddHelper.queryAttFilesByOrgRange is empty");
            return  attFiles;
        }
        //获取排除档案的boid
       List<DynamicObject>  boList = excludeSet == null ? null : AttFileQueryServiceImpl.getInstance().queryAttFileByIds("boid", new ArrayList<>(excludeSet));
       if(!CollectionUtils.isEmpty(boList)){
           excludeBoSet = boList.stream().map(item -> (item.getLong("boid"))).collect(Collectors.toSet());
       }
        //查询参数
        Object id = params.get("attperiodId");
        HRBaseServiceHelper periodHelper = new HRBaseServiceHelper("wtp_attperiodentry");
        // The period record supplies the date window. If attperiodId has no matching record, the
        // method returns an empty list.
        DynamicObject periodDyn = periodHelper.loadSingle(id);
        if(null == periodDyn){
            LOG.info("AttDataAddHelper.periodDyn is empty");
            return  attFiles;
        }
        AttFileF7QueryParam param = new AttFileF7QueryParam();
        param.setStartDate(periodDyn.getDate("begindate"));
        param.setEndDate(periodDyn.getDate("enddate"));
        param.setBoDelSetIds(excludeBoSet);
        param.setProperties(AttFileQueryParam.usuallyProperties + "," + "org" + "," + "usablestatus");
        if(!CollectionUtils.isEmpty(orgAllSubList)){
            param.setOrgSetIds(new HashSet<>(orgAllSubList));
        }
        if (!CollectionUtils.isEmpty(adminOrgAllSubList)) {
            for (Map<String, Object> map : adminOrgAllSubList) {
                // Appends in place to the list held in params, so the caller's ADMIN_ORG_ID_LIST
                // grows. The HashSet built next drops any duplicates.
                adminOrgList.add((Long) map.get("orgId"));
            }
            param.setAffiliateAdminOrgSetIds(new HashSet<>(adminOrgList));
        }
        // This first query skips authorisation, keeps only ATT_NORMAL files and does not restrict
        // to current versions. Its employee ids are added to allPersonIds before any permission
        // filtering.
        param.setAuthCheck(Boolean.FALSE);
        param.setAttStatus(AttStatusEnum.ATT_NORMAL);
        param.setBeCurrent(Boolean.FALSE);
        if(LOG.isDebugEnabled()){
            LOG.debug("AttDataAddHelper.queryAttFilesByOrgRange,request = {}",JSON.toJSONString(param));
        }
        //调用档案查询接口
        List<DynamicObject> allFiles = AttFileQueryServiceImpl
                .getInstance().queryAttFiles(param);
        //人员范围
        allPersonIds.addAll(allFiles.stream().map(dyn -> dyn.getLong("employee.id")).collect(Collectors.toSet()));
        //调用自定义权限过滤
        param.setOrgAuthCheck(Boolean.TRUE);
        // The same param object is reused with org permission checks for app wtte and form
        // wtis_payattdatainfo on field attfile. This permission-filtered result, not the first
        // query, is what gets returned.
        param.setAppId("wtte");
        param.setFormId("wtis_payattdatainfo");
        param.setPermField("attfile");
        attFiles = AttFileQueryServiceImpl.getInstance().queryAttFilesByCustomAuth(param);
        // When several files share a boid, the one with the later bsed wins. For example, bsed
        // times of 100 and 200 keep the 200 file, and equal times keep the first one met.
        if(WTCCollections.isNotEmpty(attFiles)){
            // 相同boid保留生效日期较晚的档案
            Map<Long,DynamicObject> attFileMaps = attFiles.stream().collect(Collectors.toMap(dy -> (dy.getLong("boid")),
                    Function.identity(), (dyn1, dyn2) ->
                            dyn1.getDate("bsed").getTime() >= dyn2.getDate("bsed").getTime() ?
                                    dyn1 : dyn2));
            attFiles = new ArrayList<>(attFileMaps.values());
        }
        LOG.info("AttDataAddHelper.queryAttFilesByOrgRange,responseSize = {}",attFiles.size());
        return attFiles;
    }

    /**
     * 人员范围查询
     */
    public static  List<DynamicObject>  queryAttFilesByPersonRange(List<Long >attFileIds,List<Long> allPersonIds){
        List<DynamicObject> attFiles = new ArrayList<>(16);
        // A null or empty id list returns an empty list and leaves allPersonIds unchanged.
        if(WTCCollections.isNotEmpty(attFileIds)){
            AttFileQueryParam param = new AttFileQueryParam();
            param.setqFilter(new QFilter("id", "in", attFileIds));
            param.setProperties(AttFileQueryParam.usuallyProperties + "," + "org" + "," + "usablestatus");
            param.setAuthCheck(Boolean.FALSE);
            // Unlike the org query, no ATT_NORMAL status is set and no period window is applied.
            // Files are matched by id alone.
            param.setAttStatus(null);
            //调用档案查询接口
            attFiles = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);
            //人员范围
            allPersonIds.addAll(attFiles.stream().map(dyn -> dyn.getLong("employee.id")).collect(Collectors.toSet()));
        }
        return attFiles;
    }
    /**
     * 按档案boid去重
     */
    public  static List<DynamicObject > remDuplicateAttFiles(List<DynamicObject > OrgRangeList,
                                               List<DynamicObject > PersonRangeList) {
        // Keyed by boid as a string. Person-range files are put second and so overwrite org-range
        // files with the same boid. For example, org [A(boid 1), B(boid 2)] with person [C(boid
        // 1)] gives C and B. The result follows HashMap order, not input order.
        Map<String, DynamicObject > attFilesMap = new HashMap<>(OrgRangeList.size());
        //将按组织取得的考勤档案放入到Map中进行排重
        for (DynamicObject  orgRange : OrgRangeList) {
            attFilesMap.put(orgRange.getString("boid"), orgRange);
        }
        // 将按人员取得的考勤档案放入到Map中，相同boid时替换
        for (DynamicObject  personRange : PersonRangeList) {
            attFilesMap.put(personRange.getString("boid"), personRange);
        }
        List<DynamicObject > attFilesList = new ArrayList<>(attFilesMap.size());
        for (Map.Entry<String, DynamicObject > entry : attFilesMap.entrySet()) {
            attFilesList.add(entry.getValue());
        }
        return attFilesList;
    }

}
