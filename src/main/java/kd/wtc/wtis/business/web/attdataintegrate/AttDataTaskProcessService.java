/*
 * Builds the progress-bar task form that generates attendance push data, and records the run on
 * the task's `wtis_payatttask` record. `genTaskForm` gets its parameters in one of two ways: from
 * a raw map when the task is first created, or from the request of an existing form. It then
 * resolves the attendance files, either through `AttDataAddHelper` for "addnew" or by querying all
 * versions by boid and keeping the newest. `packageTaskForm` turns each file into a detail entry
 * and replaces the request parameters with a reduced map. The request is then sharded and slimmed.
 * Last, the original parameters and the person count are written to the task record whose id the
 * request carries.
 */
package kd.wtc.wtis.business.web.attdataintegrate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.auth.HRAuthUtil;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.formtask.TaskFormProcessorService;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;

public class AttDataTaskProcessService implements TaskFormProcessorService {
    @Override
    public void beforeGenTaskForm(Object param) {
        // nothing to do
    }

    @Override
    public WTCTaskForm genTaskForm(Object param) {
        Map<String, Object> params;
        WTCTaskRequestStd taskRequestSend;
        // 首次保存的数据，转换，只在创建任务那刻处，其他地方都是req
        if (param instanceof HashMap) {
            // A `HashMap` arrives only when the task is first created, so a new request is built
            // around it; any other argument is cast to an existing form and its request is reused.
            params = (HashMap<String, Object>)param;
            taskRequestSend = packAgeTaskRequest(params);
        } else {
            // 传递进来的都是req
            WTCTaskForm taskFormReq = (WTCTaskForm)param;
            params = taskFormReq.getTaskRequest().getParams();
            taskRequestSend = taskFormReq.getTaskRequest();
        }

        // Any value other than "addnew", including null, takes the boid query branch.
        String opType = (String) params.get("opType");

        List<Long> allPersonIds = new ArrayList<>();
        List<DynamicObject> attFileList;
        int allPersonNum;

        // 判断业务类型
        if (HRStringUtils.equals(opType, "addnew")) {
            // 初始化推送人员附表
            List<Long> attFileIds = (List<Long>) params.get("personentity");

            // `allPersonIds` is filled by the helper, and its size becomes the person total for
            // this branch.
            attFileList = AttDataAddHelper.getAttDataAddFiles(params, attFileIds, allPersonIds);
            allPersonNum = allPersonIds.size();
        }
        else {
            List<Long> attFileBoIds = (List<Long>) params.get("attboids");

            AttFileQueryParam queryParam = new AttFileQueryParam(false);
            queryParam.setqFilter(new QFilter("boid", "in", attFileBoIds));
            // Authorisation is not checked here; both listed usable status codes are accepted.
            queryParam.setAuthCheck(Boolean.FALSE);
            queryParam.setUsableStatus(Sets.newHashSet("0","-1"));
            queryParam.setProperties(
                    AttFileQueryParam.usuallyProperties
                    +","+"org"
            );
            // 传null则忽略 attStatus
            queryParam.setAttStatus(null);
            // Every history data status is requested so that all versions of each boid come back;
            // the next step then keeps one per boid.
            queryParam.setHisStatus(Sets.newHashSet(WTCCommonHisService.getAllDataStatus()));

            // boid -> attFile
            attFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
            attFileList = filterManyAttFileBoNewestVersion(attFileList);

            // Counts distinct employees rather than files, e.g. boids 1 and 2 for employee 7 plus
            // boid 3 for employee 8 give 2.
            allPersonNum = (int)attFileList.stream()
                    .map(dyn->dyn.getLong("employee.id"))
                    .distinct()
                    .count();
        }

        // 打包任务
        //封装任务
        WTCTaskForm taskForm = packageTaskForm(attFileList, taskRequestSend);
        // `packageTaskForm` has already swapped the request parameters for a reduced map, so the
        // local `params` is the only remaining handle on keys such as `attperiodId` used below.
        WTCTaskRequestStd taskRequestGen = taskForm.getTaskRequest();

        //分片总体存储附件中的taskReq，并落下shardingId ,并指定req瘦身之后就可以保证存储数据库时不超过长度
        // taskRequest 已经是瘦身了。
        List<WTCTaskDispatchRequest> subTaskDispatchRequestList =
                WTCDistributeTaskHelper.shardingSaveAndSlimReqStd(taskRequestGen);

        // Puts the sharded, slimmed request back on the form together with its sub-task dispatch
        // requests.
        taskForm.setTaskRequest(taskRequestGen);
        taskForm.setSubTaskDispatchRequestList(subTaskDispatchRequestList);
        //回写相关任务ID
        long taskId = taskForm.getTaskRequest().getTaskId();

        // 封装数据到业务单
        updateTaskBusinInfo(params, allPersonNum, taskId);

        return taskForm;
    }

    /**
     * 过滤manyAttFileList, 每个boid值只保留最新版本数据（按生效日期bsed取最大）
     * @param manyBoAttFileList 多个bo的附表数据
     * @return 按boid过滤后的附表数据
     */
    private List<DynamicObject> filterManyAttFileBoNewestVersion(List<DynamicObject> manyBoAttFileList) {
        // boid聚簇
        Map<Long, List<DynamicObject>> visibleAttFileBoCluster = manyBoAttFileList.stream()
                .collect(Collectors.groupingBy(attFile -> attFile.getLong("boid")));

        // Sized to the number of distinct boids, since exactly one file is kept per boid.
        List<DynamicObject> visibleAttFileBoNewestVersionList = new ArrayList<>(visibleAttFileBoCluster.size());
        // 获取bo最新数据
        for (Map.Entry<Long, List<DynamicObject>> entry : visibleAttFileBoCluster.entrySet()) {
            List<DynamicObject> sameBoAttFileList = entry.getValue();

            // Sorts ascending by `bsed`, so the last element is the latest effective version;
            // `List.sort` is stable, so for equal dates the one fetched last wins.
            sameBoAttFileList.sort(Comparator.comparing(dy -> dy.getDate("bsed")));

            // 获取最新的人员考勤档案
            visibleAttFileBoNewestVersionList.add(sameBoAttFileList.get(sameBoAttFileList.size() - 1));
        }

        return visibleAttFileBoNewestVersionList;
    }


    /**
     * 回写当前执行任务对应的任务单上的信息，合并人员总数，执行方案
     * @param params 参数列表
     * @param allPersonNum 总人数
     * @param taskId 任务id
     */
    public void updateTaskBusinInfo(Map<String, Object> params, int allPersonNum, long taskId){
        // Loads the task record by the id held in the request; for a new task that id comes from
        // `packAgeTaskRequest`.
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("wtis_payatttask");
        DynamicObject dynamicObject = taskHelper.loadSingle(taskId);
        dynamicObject.set("attperiodentry",params.get("attperiodId"));
        dynamicObject.set("integrationrule",params.get("attgenerateruleId"));
        dynamicObject.set("status","A");
        dynamicObject.set("org",params.get("orgid"));
        dynamicObject.set("integratestatus", AttDataIntegrateConstants.INTEGRATESTATU_A);
        dynamicObject.set(AttDataIntegrateConstants.GENSTATUS, AttDataIntegrateConstants.RUNNING);
        // Stores the person count computed in `genTaskForm` as the total operation number.
        dynamicObject.set("totalopnum",allPersonNum);
        taskHelper.updateOne(dynamicObject);
    }



    /**
     * Creates a manual, non-trial request with a fresh id, start and end both set to now, and the
     * current user as creator.
     */
    private WTCTaskRequestStd packAgeTaskRequest(Map<String, Object> params) {


        WTCTaskRequestStd request = new WTCTaskRequestStd();
        request.setStartDate(new Date());
        request.setEndDate(new Date());
        request.setTaskId(IDService.get().genLongId());
        //无测算
        request.setTrial(false);
        request.setSource(WTCSource.MANUAL.code);
        request.setCreatorId(RequestContext.get().getCurrUserId());
        request.setDetail(Collections.emptyList());
        //业务日志实体
        request.setCategory("wtis_payatt");
        request.setAppId("wtis");
        // Keeps the caller's map by reference; `packageTaskForm` replaces it on the request later.
        request.setParams(params);
        return request;
    }


    private WTCTaskForm packageTaskForm(List<DynamicObject> attFileList, WTCTaskRequestStd taskRequest) {

        Map<String, Object> map = taskRequest.getParams();
        CloseCallBack closeCallBack = (CloseCallBack) map.get("closeCallBack");
        // Falls back to the schedule click handler class when the caller supplies none.
        String clickClassName = (String) map.getOrDefault(AttDataIntegrateConstants.CLICK_CLASS_NAME, "kd.wtc.wtis.business.web.schedule.AttDataGenerateJobTaskClick");

        //收集人员参数
        Map<Long, Map<String, Object>> filePersonMap = new HashMap<>(attFileList.size());
        // Keyed by boid, so a repeated boid keeps only its last file; each value is the auth field
        // map taken from that file.
        attFileList.forEach(file -> filePersonMap.put(file.getLong("boid"), HRAuthUtil.getAuthFieldByAttFileDyn(file)));
        List<Map<String, Object>> personInfoList = new ArrayList<>(filePersonMap.values());

        taskRequest.setVersion((String) map.get("version"));
        // Only the four entries below are put into this map.
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(6);
        //上层参数放入总控任务中
        //前端进度条名称  生成推送数据
        paramMap.put("name", ResManager.loadKDString("生成推送数据", "AttDataTaskProcessService_0", "wtc-wtis-business", new Object[0]));
        paramMap.put("orgid", map.get("orgid"));
        paramMap.put("START_ATTRECORD_PUSH", map.get("START_ATTRECORD_PUSH"));
        paramMap.put("ATTRECORD_PUSH_ALLSUCCESS", map.get("ATTRECORD_PUSH_ALLSUCCESS"));
        // From here on the request carries only the caption name, the org and the two push flags.
        // The close callback and the other original parameters are not passed into the dispatched
        // task.
        taskRequest.setParams(paramMap);
        // One detail entry per boid; this list is what sharding later splits up.
        taskRequest.setDetail(personInfoList);


        WTCTaskForm taskForm = new WTCTaskForm();
        taskForm.setCloseCallBack(closeCallBack);
        //label展示  生成推送数据
        taskForm.setCaption(ResManager.loadKDString("生成推送数据", "AttDataTaskProcessService_0", "wtc-wtis-business", new Object[0]));
        // The task may be stopped or moved to the background from the progress form.
        taskForm.setCanStop(true);
        taskForm.setCanBackground(true);
        taskForm.setTaskRequest(taskRequest);
        taskForm.setClickClassName(clickClassName);
        return taskForm;
    }

    @Override
    public void afterGenTaskForm(Object param) {
        // nothing to do
    }
}
