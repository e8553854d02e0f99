/*
 * Runs one shard of the attendance-data generation job. It reads the sub-task's task details and
 * loads the main task and sub-task records. It builds attendance data for the listed attendance
 * files, turns that data into detail records, saves them with the sub-task counters and reports
 * progress at 100. Stop requests are checked between the costly steps and raise a business
 * exception, which lands in the same catch block as any other failure. On failure every detail is
 * marked failed and the sub-task counts are set to all-failed. A sub-task terminated before
 * running gets its details marked not accounted and its counts set to not-run.
 */
package kd.wtc.wtis.business.web.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCCalSubTaskEntity;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskDetailEntity;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;
import kd.wtc.wtbs.business.task.common.WTCTaskDetailStatus;
import kd.wtc.wtbs.business.task.common.WTCTaskStateTransfer;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.business.task.trace.Span;
import kd.wtc.wtbs.business.task.trace.TaskDesc;
import kd.wtc.wtbs.business.task.trace.TaskTracer;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCSerializationUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtis.business.attdata.impl.AttDataGenServiceImpl;
import kd.wtc.wtis.business.attdata.service.IAttDataGenService;
import kd.wtc.wtis.business.web.attdataintegrate.AttDataGenerateHelper;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.common.model.AttFileGroupDto;

public class AttDataGenerateJobDisTask extends WTCShardingAbleTask {

    private static final Log LOG = LogFactory.getLog(AttDataGenerateJobDisTask.class);

    /**
     * Shared static helpers for the main-task and sub-task entities; execute loads one record of
     * each by id through them.
     */
    private static HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("wtis_payatttask");
    private static HRBaseServiceHelper subTaskHelper = new HRBaseServiceHelper("wtis_payattsubtask");

    @Override
    public void execute(RequestContext requestContext, WTCTaskParam taskParams) {
        Date startDate = new Date();
        long mainTaskId = taskParams.getMainTaskId();
        long taskId = taskParams.getTaskId();

        List<WTCCalTaskDetailEntity> attfiles = WTCTaskServiceHelper.batchLoadTaskDetailByTaskIdAndSubTaskId("wtis_payatt", mainTaskId, taskId, null);
        // Maps each attendance file business id to the id of the first detail row in its group;
        // groupingBy never yields an empty group, so the 0L fallback is not reached. Example:
        // details (id 11, file 5) and (id 12, file 5) give {5: 11}.
        Map<Long, Long> attFileBoId2DetailId = attfiles.stream().collect(Collectors.groupingBy(WTCCalTaskDetailEntity::getAttFileBoId,
            Collectors.collectingAndThen(Collectors.toList(), value -> WTCCollectionIndexUtil.getEleFromList(value, 0).isPresent()
                ? WTCCollectionIndexUtil.getEleFromList(value, 0).get().getId() : 0L)));
        // Keeps one entry per detail row, so a file in two details appears twice; its size is what
        // the span records as the person count.
        List<Long> attFileIdList = attfiles.stream().map(WTCCalTaskDetailEntity::getAttFileBoId).collect(Collectors.toList());

        DynamicObject mainTaskDyn = taskHelper.loadSingle(mainTaskId);
        DynamicObject subTaskDyn = subTaskHelper.loadSingle(taskId);
        // The entity starts as FINISHED with the start time taken before any loading; the success
        // path adds end and refresh times, and the error path sets its counters before the state
        // transfer.
        WTCCalSubTaskEntity subTask = getWtcCalSubTaskEntity(startDate, mainTaskId, taskId);

        // Only mainTaskId goes into the result map, which is serialized to Base64 and sent with
        // the final progress report on both success and failure.
        HashMap<String, Object> result = new HashMap<>(5);
        result.put("mainTaskId",mainTaskId);
        String version = mainTaskDyn.getString("version");
        LOG.info("AttDataGenerate number : {} ",version);
        TaskDesc taskDesc = new TaskDesc("wtis_payatt",
                version,
                mainTaskId, taskId, 0L, taskParams.getShardingIndex(), requestContext.getCurrUserId());
 
        // The tracer, root span and init span are closed in reverse order when the block exits,
        // also on exception, before the catch block runs.
        try (TaskTracer taskTracer = TaskTracer.makeTracer(taskDesc);
             Span rootSpan = TaskTracer.newRootSpan();
             Span initSpan = TaskTracer.newSpan(IntegrationKDString.spanAttDataGen())){

            /* 设置span信息,便于跟踪数据*/
            initSpan.info(IntegrationKDString.spanPeronNum(), attFileIdList.size());
            initSpan.info(IntegrationKDString.spanMainTask(), mainTaskId);
            initSpan.info(IntegrationKDString.spaSubTask(), taskId);
            // orgid is unboxed from the task params, so a missing value throws inside the try and
            // goes through the error path.
            long orgId = (Long) taskParams.getParam("orgid");
            String attPeriodName = mainTaskDyn.getString("attperiodentry.name");
            DynamicObject integrationRuleDyn = mainTaskDyn.getDynamicObject("integrationrule");

            // 进行中止检查
            if (WTCShardingTaskHelper.isStop(taskParams.getTaskId())) {
                throw new KDBizException(IntegrationKDString.taskStop());
            }

            // 获取考勤档案以及 考勤数据
            LOG.info("AttDataGenerate getAttDataForPay number begin : {}",version);
            // The service gets the main task record and the file id list, and returns the
            // attendance data grouped per file.
            IAttDataGenService attDataGenService = new AttDataGenServiceImpl(mainTaskDyn, attFileIdList);
            List<AttFileGroupDto> attFileGroups = attDataGenService.getAttDataList();
            if (WTCShardingTaskHelper.isStop(taskParams.getTaskId())) {
                throw new KDBizException(IntegrationKDString.taskStop());
            }
            LOG.info("AttDataGenerate getAttDataForPay number end : {}",version);

            // 构造明细数据
            List<DynamicObject> detailDyns = AttDataGenerateHelper.generateAttDetailDataNew(mainTaskDyn, attFileGroups, attFileBoId2DetailId, taskId, orgId, attPeriodName);
            LOG.info("AttDataGenerate updateAttDataStatus Success");
            if (WTCShardingTaskHelper.isStop(taskParams.getTaskId())) {
                throw new KDBizException(IntegrationKDString.taskStop());
            }

            // 持久化
            Date endDate = new Date();
            subTask.setEndDate(endDate);
            subTask.setRefreshTime(endDate);
            // Details, the sub-task record and the entity are saved in one call; progress is
            // reported only after it returns.
            AttDataGenerateHelper.updateAllAttDataGenerates(detailDyns, subTaskDyn, subTask);
            LOG.info("AttDataGenerate updateAllAttDataGenerates Success");
            WTCShardingTaskHelper.reportProgress(taskParams.getTaskId(), 100, WTCSerializationUtils.serializeToBase64(result));
            LOG.info("AttDataGenerate Success Number : {}",version);
        } catch (Exception e) {
            LOG.warn("AttDataGenerate Fail Numbers : {} ,{}",version,e);
            try{
                updateSubTaskError(subTaskDyn, e.getMessage(), subTask);
                // Progress is reported as 100 on failure too, with the same result payload as on
                // success.
                WTCShardingTaskHelper.reportProgress(taskParams.getTaskId(), 100, WTCSerializationUtils.serializeToBase64(result));
            }catch (Exception e2){
                LOG.warn("AttDataGenerate Fail Numbers : {} ,{}",version,e2);
            }
        }
    }

    /**
     * Marks every detail of the sub-task as failed with the error message and sets the counts so
     * all persons and files count as run and failed. It then saves the details and moves the
     * sub-task state.
     */
    private void updateSubTaskError(DynamicObject subTaskDyn, String errorMessage, WTCCalSubTaskEntity subTask) {
        HRBaseServiceHelper taskDetailHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        long subTaskId = subTaskDyn.getLong("id");
        DynamicObject[] taskDetails = taskDetailHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("subtaskid",
            "=", subTaskId)});
        Set<Long> personIds = Sets.newHashSetWithExpectedSize(taskDetails.length);
        Set<Long> attFileBoIds = Sets.newHashSetWithExpectedSize(taskDetails.length);
        for (DynamicObject taskDetail : taskDetails) {
            // generstatus is set to "0" here, while the terminated path sets "2".
            taskDetail.set("generstatus", "0");
            taskDetail.set("taskdetailstate", WTCTaskDetailStatus.FAIL.getCode());
            taskDetail.set("exinfo", errorMessage);
            personIds.add(taskDetail.getLong("employee.id"));
            attFileBoIds.add(taskDetail.getLong("attfileboid.id"));
        }

        // Example: totalattperson 40 gives run 40, succeeded 0, failed 40 and not run 0. File
        // counts follow the same pattern from totalattfile, but they are set on the entity only.
        int allGenExNum = subTaskDyn.getInt("totalattperson");

        // 更新子任务
        subTaskDyn.set("runattperson", allGenExNum);
        subTaskDyn.set("succeedattperson", 0);
        subTaskDyn.set("failedattperson", allGenExNum);
        subTaskDyn.set("notrunattperson", 0);

        subTask.setSucceedAttPerson(0);
        subTask.setFailedAttPerson(allGenExNum);
        subTask.setRunAttPerson(allGenExNum);
        subTask.setNotRunAttPerson(0);

        // todo 还需更新考勤文件数量
        int attFileNum = subTaskDyn.getInt("totalattfile");

        subTask.setSucceedAttFile(0);
        subTask.setFailedAttFile(attFileNum);
        subTask.setRunAttFile(attFileNum);
        subTask.setNotRunAttFile(0);

        taskDetailHelper.update(taskDetails);
        // Passes the entity, still FINISHED, with the counters just set.
        WTCTaskStateTransfer.transferToSpecialStateSub(subTask.getId(), subTask.getTaskId(), subTask, "wtis_payatt");
    }

    /**
     * Builds an in-memory sub-task entity keyed by the sub-task and main-task ids rather than
     * loading one.
     */
    private WTCCalSubTaskEntity getWtcCalSubTaskEntity(Date startDate, long mainTaskId, long taskId) {
        WTCCalSubTaskEntity subTask = new WTCCalSubTaskEntity();
        subTask.setId(taskId);
        subTask.setTaskId(mainTaskId);
        subTask.setSubTaskStatus(WTCSubTaskStatus.FINISHED);
        subTask.setStartDate(startDate);
        return subTask;
    }

    @Override
    protected List<Object> doGetShardingDetailList(long mainTaskId, long subTaskId, String category) {
        return new ArrayList<>(16);
    }

    /**
     * Sets the loaded sub-task to TERMINATED, zeroes the run, failed and succeeded counts, and
     * moves the totals into the not-run counts. It saves the sub-task, then marks each detail
     * NOT_ACCOUNT with the terminated text. Always returns false.
     */
    protected boolean onSubTaskTerminatedBeforeExecute(WTCTaskParam taskParam) {
        String taskCategory = taskParam.getTaskCategory();

        WTCCalSubTaskEntity wtcCalSubTaskEntity = WTCTaskServiceHelper.loadSubTaskById(taskCategory, taskParam.getTaskId());
        wtcCalSubTaskEntity.setSubTaskStatus(WTCSubTaskStatus.TERMINATED);
        // 更新子任务计数
        wtcCalSubTaskEntity.setRunAttFile(0);
        wtcCalSubTaskEntity.setFailedAttFile(0);
        // Example: 30 total files and 50 total persons give not-run counts of 30 and 50, with
        // every other count 0.
        wtcCalSubTaskEntity.setNotRunAttFile(wtcCalSubTaskEntity.getTotalAttFile());

        wtcCalSubTaskEntity.setNotRunAttPerson(wtcCalSubTaskEntity.getTotalAttPerson());
        wtcCalSubTaskEntity.setSucceedAttFile(0);
        wtcCalSubTaskEntity.setRunAttPerson(0);
        wtcCalSubTaskEntity.setFailedAttPerson(0);
        wtcCalSubTaskEntity.setSucceedAttPerson(0);
        WTCTaskServiceHelper.updateTaskSub(taskCategory, wtcCalSubTaskEntity);

        HRBaseServiceHelper taskDetailHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        long subTaskId = taskParam.getTaskId();
        DynamicObject[] taskDetails = taskDetailHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("subtaskid",
            "=", subTaskId)});
        for (DynamicObject taskDetail : taskDetails) {
            taskDetail.set("generstatus", AttDataIntegrateConstants.GENSTATU_TWO);
            taskDetail.set("taskdetailstate", WTCTaskDetailStatus.NOT_ACCOUNT.getCode());
            taskDetail.set("exinfo", getTerminatedStr());
        }
        taskDetailHelper.update(taskDetails);
        return false;
    }
}
