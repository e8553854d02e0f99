/*
 * Base for scheduled tasks that build a push-data generation job over attendance files.
 * executeRetTaskId lets a subclass stop the run through beforeGenTask. It then gathers attendance
 * files from the selected admin orgs and their sub-orgs, plus files passed in by id, and keeps the
 * latest version of each file. It builds a WTCTaskRequestStd, attaches per-person permission
 * details, splits it into sub-task requests, updates the wtis_payatttask record for the new task
 * id and dispatches a main executor job. All inputs come from the params map under fixed keys, and
 * getEvaluateRequest writes the resolved org id back into that map.
 */
package kd.wtc.wtis.business.timingtask.gen;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wtbs.business.task.DispatchTaskResp;
import kd.wtc.wtbs.business.auth.HRAuthUtil;
import kd.wtc.wtbs.business.auth.WTCBizDataPermissionServiceImpl;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.org.WTCOrgQuerySupport;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.constants.WTCBaseKDString;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCOrgUnitServiceHelper;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;

import org.apache.commons.collections.CollectionUtils;

/**
 * 生成定时任务
 */
public abstract class AbsGenTimingTask extends AbstractTask {

    protected static final Log log = LogFactory.getLog(AbsGenTimingTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Discards the response; callers that need the task id or an error code call
        // executeRetTaskId directly.
        executeRetTaskId(requestContext, map);
    }


    /**
     * 执行生成任务
     */
    protected DispatchTaskResp executeRetTaskId(RequestContext requestContext, Map<String, Object> params){
        DispatchTaskResp attSumTaskResp = beforeGenTask(requestContext,params);
        // An unsuccessful pre-check response is returned unchanged, and nothing is queried or
        // dispatched.
        if (!attSumTaskResp.isSuccess()){
            return attSumTaskResp;
        }

        // Results of the two lookups are joined as they are. The head count below counts distinct
        // employee ids, so two files of the same employee count once.
        List<DynamicObject> attFiles = new ArrayList<>(10);
        //通过管理组织查询
        List<DynamicObject> adminAttFile = getAttFileByAdminOrgId(params);
        if (WTCCollections.isNotEmpty(adminAttFile)){
            attFiles.addAll(adminAttFile);
        }
        //根据人员档案id查询
        List<DynamicObject> attFileBos = getAttFileByIds(params);
        if (WTCCollections.isNotEmpty(attFileBos)){
            attFiles.addAll(attFileBos);
        }
        //没有要生成的人员
        if (WTCCollections.isEmpty(attFiles)){
            // ERROR_CODE_003 is returned when neither lookup yields a file.
            return new GenTaskRespImpl(GenTaskErrorCode.ERROR_CODE_003);
        }
        //计算总体人数
        int allPersonNum = (int) attFiles.stream().map(dyn -> dyn.getLong("employee.id")).distinct().count();
        //发起任务
        WTCTaskRequestStd request = getEvaluateRequest(requestContext,params);
        //将细分权限设置到request中
        List<Map<String, Object>> personInfoList = HRAuthUtil.getAuthFieldByAttFileDynBatch(attFiles);
        // Set before sharding so that the split requests are built from a request that carries
        // these details.
        request.setDetail(personInfoList);
        //组装并分段成子任务
        List<WTCTaskDispatchRequest> subTaskDispatchReqList = WTCDistributeTaskHelper.shardingSaveAndSlimReqStd(request);
        //修改定时任务基本信息
        updateTaskInfo(params, allPersonNum,request.getTaskId());
        //开启主任务
        JobInfo mainTaskExecutorJobInfo = WTCDistributeTaskHelper.getMainTaskExecutorJobInfo(request,subTaskDispatchReqList);
        log.info("{} all ready to execute WTCMainTaskExecutor={}.", getClassName(),mainTaskExecutorJobInfo.getTaskClassname());
        try {
            // A dispatch failure is logged and rethrown as a KDBizException; the task record
            // updated above is not reverted here.
            ScheduleServiceHelper.dispatch(mainTaskExecutorJobInfo);
        }catch (Exception e){
            log.error("AbsGenTimingTask executeRetTaskId error",e);
            throw new KDBizException(WTCBaseKDString.dispatchError());
        }
        // The success response carries the generated task id.
        return new GenTaskRespImpl(Long.valueOf(request.getTaskId()));
    }

    /**
     * 任务执行前的生成
     */
    protected DispatchTaskResp beforeGenTask(RequestContext requestContext, Map<String, Object> map){
        // The default always succeeds; subclasses override it to stop generation early with an
        // error response.
        return new GenTaskRespImpl();
    }


    protected String getClassName() {
        return this.getClass().getName();
    }

    // 编码规则
    public String getTaskVersion() {
        // Numbers the task with the code rule of wtis_payatttask, using a new blank object and the
        // current request org id as a string.
        return CodeRuleServiceHelper.getNumber("wtis_payatttask",
                BusinessDataServiceHelper.newDynamicObject("wtis_payatttask"),
                String.valueOf(RequestContext.get().getOrgId()));
    }

    /**
     * 根据管理组织获取要进行生产的人员档案
     */
    protected List<DynamicObject> getAttFileByAdminOrgId(Map<String, Object> params){
        List<Long> adminOrgList = getAdminOrg(params);
        List<Long> excludeAttFileBoIds = excludeAttFileBoIds(params);
        // No admin org selected means no org-based files; the exclusion list is read before this
        // check but used only further down.
        if (CollectionUtils.isEmpty(adminOrgList)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> adminOrgAllSubList = Lists.newArrayListWithExpectedSize(10);
        if (!CollectionUtils.isEmpty(adminOrgList)) {
            // Expands the selected orgs into their sub-org tree as of the current date.
            adminOrgAllSubList = WTCOrgQuerySupport.getInstance().batchGetAllSubOrg(adminOrgList, new Date());
        }

        if (CollectionUtils.isEmpty(adminOrgAllSubList)) {
            log.info("AttDataAddHelper.queryAttFilesByOrgRange is empty");
            return Collections.emptyList();
        }
        // The period row supplies the begin and end dates that bound which file versions are
        // returned.
        DynamicObject periodDyn = getAttPeriodDy(params);
        if (null == periodDyn) {
            log.info("AttDataAddHelper.periodDyn is empty");
            return Collections.emptyList();
        }


        AttFileF7QueryParam param = new AttFileF7QueryParam();
        param.setStartDate(periodDyn.getDate("begindate"));
        param.setEndDate(periodDyn.getDate("enddate"));
        if (WTCCollections.isNotEmpty(excludeAttFileBoIds)){
            // Files excluded on the form are passed as bo ids to leave out.
            param.setBoDelSetIds(new HashSet<Long>(excludeAttFileBoIds));
        }
        param.setProperties(AttFileQueryParam.usuallyProperties + ","
                + "org" + "," + "usablestatus");
        // Only the orgId entry of each sub-org map is used, and duplicates collapse in the set.
        Set<Long> adminAllOrgIds = adminOrgAllSubList.stream().map(adminOrg -> (Long) adminOrg.get("orgId")).collect(Collectors.toSet());
        param.setAffiliateAdminOrgSetIds(adminAllOrgIds);
        // Limits results to files in normal attendance status, not only current versions, and
        // checks org permission against the attfile field of the wtis_payattdatainfo form.
        param.setAttStatus(AttStatusEnum.ATT_NORMAL);
        param.setBeCurrent(Boolean.FALSE);
        param.setOrgAuthCheck(Boolean.TRUE);

        //设置信息
        param.setAppId("wtte");
        param.setFormId("wtis_payattdatainfo");
        param.setPermField("attfile");

        List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFilesByCustomAuth(param);

        return filterNewAttFile(attFiles);
    }
    /**
     * 根据传递的id进行生产的人员档案
     */
    protected List<DynamicObject> getAttFileByIds(Map<String, Object> params){
        List<Long> attFileIds = getAttFileIds(params);
        if (WTCCollections.isEmpty(attFileIds)){
            return Collections.emptyList();
        }
        DynamicObject periodDyn = getAttPeriodDy(params);
        if (null == periodDyn) {
            log.info("AttDataAddHelper.periodDyn is empty");
            return Collections.emptyList();
        }

        //设置查询参数
        AttFileQueryParam param = new AttFileQueryParam();
        param.setStartDate(periodDyn.getDate("begindate"));
        param.setEndDate(periodDyn.getDate("enddate"));
        param.setProperties(AttFileQueryParam.usuallyProperties + ","
                + "org" + "," + "usablestatus");
        // Unlike the org path, no permission check or status filter is applied, so every passed
        // file id is looked up within the period.
        param.setAuthCheck(Boolean.FALSE);
        param.setSetBoIds(new HashSet<Long>(attFileIds));
        param.setAttStatus(null);
        param.setBeCurrent(Boolean.FALSE);
        List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);
        return filterNewAttFile(attFiles);
    }

    //过滤人员档案, 取bsed最大的
    private List<DynamicObject> filterNewAttFile(List<DynamicObject> attFiles) {
        if (WTCCollections.isEmpty(attFiles)) {
            log.info("AttDataAddHelper.filterNewAttFile is empty");
            return Collections.emptyList();
        }
        // Keys by boid. When two versions share a boid, the merge keeps the one with the later
        // bsed, or the first one on a tie; e.g. versions dated 1 Jan and 1 Apr for one boid leave
        // only the 1 Apr version.
        Map<Long, DynamicObject> attFileMaps = attFiles.stream().collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity(),
                (dyn1, dyn2) -> (dyn1.getDate("bsed").getTime() >= dyn2.getDate("bsed").getTime()) ? dyn1 : dyn2));

        // Result order follows the map, not the query.
        return new ArrayList<>(attFileMaps.values());
    }

    public void updateTaskInfo(Map<String, Object> params,int allPersonNum,long taskId){
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("wtis_payatttask");
        // Loads by taskId, so a wtis_payatttask record with that id must already exist when this
        // runs.
        DynamicObject dynamicObject = taskHelper.loadSingle(taskId);
        dynamicObject.set("attperiodentry", getAttPeriod(params));
        dynamicObject.set("integrationrule", getAttGenRule(params));
        // Marks the task as running and records period, rule, org and head count; updateOne writes
        // back only this loaded record.
        dynamicObject.set("status", "A");
        dynamicObject.set("org", getOrgId(params));
        dynamicObject.set("integratestatus", AttDataIntegrateConstants.INTEGRATESTATU_A);
        dynamicObject.set(AttDataIntegrateConstants.GENSTATUS,AttDataIntegrateConstants.RUNNING);
        dynamicObject.set("totalopnum", allPersonNum);
        taskHelper.updateOne(dynamicObject);
    }

    /**
     * 构建任务请求
     */
    private WTCTaskRequestStd getEvaluateRequest(RequestContext context, Map<String, Object> params) {
        //任务信息
        WTCTaskRequestStd taskRequest = new WTCTaskRequestStd();
        taskRequest.setVersion(getTaskVersion());
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(6);
        paramMap.put("name", ResManager.loadKDString("生成推送数据", "AttDataTaskProcessService_0", "wtc-wtis-business",
                new Object[0]));
        long orgId = getOrgId(params);
        if (0L != orgId) {
            // A non-zero org id from params becomes the request context org before the permission
            // lookup. The local value is then replaced by the org the user has permission on for
            // wtis_payatttask, or by the HR root org when that lookup gives 0.
            RequestContext.get().setOrgId(orgId);
        }
        //获取用户有权限的组织
        orgId = WTCBizDataPermissionServiceImpl.getInstance().getUserHasPerOrgId("wtis_payatttask",
                AppMetadataCache.getAppInfo("wtte").getId());
        if(0L == orgId) {
            orgId = WTCOrgUnitServiceHelper.getHRDefaultRootOrgId();
        }
        paramMap.put("orgid", orgId);
        // Written back into params so that updateTaskInfo, which is called later with the same
        // map, records this resolved org.
        params.put("orgid", orgId);
        taskRequest.setParams(paramMap);
        // 填充时间
        taskRequest.setStartDate(new Date());
        taskRequest.setEndDate(new Date());
        //generate unique id
        taskRequest.setTaskId(IDService.get().genLongId());
        taskRequest.setTrial(false);
        taskRequest.setSource(WTCSource.MANUAL.code);
        //当前用户
        taskRequest.setCreatorId(context.getCurrUserId() == 0 ? 1 : context.getCurrUserId());
        taskRequest.setCategory("wtis_payatt");
        taskRequest.setAppId("wtis");
        // extParams must be a Map or absent; any other type fails the cast.
        taskRequest.setExtParams((Map<String, Object>) params.get("extParams"));

        return taskRequest;
    }

    protected long getOrgId(Map<String,Object> paramMap){
        Object orgId = paramMap.get("orgid");
        if (null != orgId){
            // The cast requires a Long; the value written back by getEvaluateRequest is a boxed
            // long, so it passes.
            return (long)orgId;
        }
        return 0L;
    }

    protected  List<Long> getAdminOrg(Map<String,Object> map){
        Object adminOrg = map.get("ADMIN_ORG_ID_LIST");
        if (null == adminOrg){
            return Collections.emptyList();
        }
        // Unchecked cast: element types are not verified here, so a non-Long element fails only
        // where it is used as a Long.
        return (List<Long>) adminOrg;
    }

    /**
     * 获取前端界面已经选择剔除的档案, 不需要重复生成
     */
    protected  List<Long> excludeAttFileBoIds(Map<String,Object> map){
        Object excludeFiles = map.get("EXCLUDE_FILE_LIST");
        if (null == excludeFiles){
            return Collections.emptyList();
        }
        return (List<Long>) excludeFiles;
    }


    protected Long getAttPeriod(Map<String,Object> map){
        Object period = map.get("attperiodId");
        if (null == period){
            return null;
        }
        return (Long) period;
    }

    protected  Long getAttGenRule(Map<String,Object> map){
        Object genRule = map.get("attgenerateruleId");
        if (null == genRule){
            return null;
        }
        return (Long) genRule;
    }

    protected  List<Long> getAttFileIds(Map<String,Object> map){
        // personentity holds the attendance file bo ids that getAttFileByIds queries.
        Object attFileIds = map.get("personentity");
        if (null == attFileIds){
            return Collections.emptyList();
        }
        return  (List<Long>) attFileIds;
    }

    protected DynamicObject getAttPeriodDy(Map<String,Object> map){
        Long attPeriod = getAttPeriod(map);
        HRBaseServiceHelper periodHelper = new HRBaseServiceHelper("wtp_attperiodentry");
        // Loads the period entry row whose id is attperiodId.
        return periodHelper.loadSingle(attPeriod);
    }

    protected  DynamicObject getGenRuleDy(Map<String,Object> map){
        Long ruleId = getAttGenRule(map);
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("wtis_integrationrule");
        // Loads the integration rule row whose id is attgenerateruleId.
        return ruleHelper.loadSingle(ruleId);
    }

}
