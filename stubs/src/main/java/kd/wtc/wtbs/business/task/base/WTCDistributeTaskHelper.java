/* Stand-in for the task framework's distributed-task orchestration (working replacement: stores task, sub-task and detail rows, builds and runs the main-task job). */
package kd.wtc.wtbs.business.task.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.formtask.TaskFormProcessorService;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;
import kd.wtc.wtbs.business.task.common.WTCTaskDetailStatus;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.task.executor.WTCMainTaskExecutor;

/**
 * Creates and starts distributed tasks.
 *
 * <p>A request's details are maps with the keys {@code attfileboid} (file boid), {@code attfile}
 * (file version id), {@code employee} and {@code org} (ids, Long). Sharding keeps all details of
 * one employee in one sub-task and puts up to {@link WTCTaskCategoryRegistry#SHARD_SIZE} details
 * in a sub-task.
 */
public final class WTCDistributeTaskHelper {

    private static final Log LOG = LogFactory.getLog(WTCDistributeTaskHelper.class);

    /** Task-detail generation status before the detail ran ("2": not executed). */
    public static final String GENSTATUS_NOT_RUN = "2";

    private WTCDistributeTaskHelper() {
    }

    /**
     * Stores the task row (id = the request's task id, number = version = the request's version,
     * creator, desc, totals), one sub-task row per shard and one detail row per detail map (a
     * repeated file boid is kept once), then slims the request (its detail list becomes empty).
     * Earlier sub-task and detail rows of the same task id are replaced. The task id is unchanged.
     *
     * @return one dispatch request per sub-task, by sharding index
     */
    public static List<WTCTaskDispatchRequest> shardingSaveAndSlimReqStd(WTCTaskRequestStd req) {
        String category = req.getCategory();
        if (category == null || category.isEmpty()) {
            throw new KDBizException("The task request names no category.");
        }
        long taskId = req.getTaskId();
        long creatorId = req.getCreatorId() != 0L ? req.getCreatorId() : RequestContext.get().getCurrUserId();
        List<List<Map<String, Object>>> shards = shard(normalize(req.getDetail()), WTCTaskCategoryRegistry.SHARD_SIZE);

        HRBaseServiceHelper subHelper = new HRBaseServiceHelper(WTCTaskCategoryRegistry.subTaskEntity(category));
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(WTCTaskCategoryRegistry.detailEntity(category));
        QFilter[] ofTask = new QFilter[] {new QFilter("taskid", "=", taskId)};
        detailHelper.deleteByFilter(ofTask);
        subHelper.deleteByFilter(ofTask);

        Date now = new Date();
        List<WTCTaskDispatchRequest> result = new ArrayList<>(shards.size());
        List<DynamicObject> subRows = new ArrayList<>(shards.size());
        List<DynamicObject> detailRows = new ArrayList<>();
        Set<Long> allPersons = new HashSet<>();
        Set<Long> allFiles = new HashSet<>();
        for (int index = 0; index < shards.size(); index++) {
            List<Map<String, Object>> shard = shards.get(index);
            long subTaskId = IDService.get().genLongId();
            Set<Long> persons = new HashSet<>();
            Set<Long> files = new HashSet<>();
            for (Map<String, Object> detail : shard) {
                DynamicObject row = detailHelper.generateEmptyDynamicObject();
                row.set("id", IDService.get().genLongId());
                row.set("taskid", taskId);
                row.set("subtaskid", subTaskId);
                row.set("attfileboid", detail.get("attfileboid"));
                row.set("attfile", detail.get("attfile"));
                row.set("employee", detail.get("employee"));
                row.set("org", detail.get("org"));
                row.set("creator", creatorId);
                row.set("createtime", now);
                row.set("generstatus", GENSTATUS_NOT_RUN);
                row.set("taskdetailstate", WTCTaskDetailStatus.WAITING.getCode());
                detailRows.add(row);
                long employee = (Long) detail.get("employee");
                long boid = (Long) detail.get("attfileboid");
                // A file without an employee counts as a person of its own.
                persons.add(employee != 0L ? employee : -boid);
                files.add(boid);
            }
            allPersons.addAll(persons);
            allFiles.addAll(files);
            DynamicObject sub = subHelper.generateEmptyDynamicObject();
            sub.set("id", subTaskId);
            sub.set("taskid", taskId);
            sub.set("shardingindex", index);
            sub.set("category", category);
            sub.set("status", WTCSubTaskStatus.WAITING.getCode());
            sub.set("creator", creatorId);
            sub.set("createtime", now);
            setCounters(sub, persons.size(), files.size());
            subRows.add(sub);
            result.add(new WTCTaskDispatchRequest(taskId, subTaskId, index, category, req.getAppId()));
        }

        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(WTCTaskCategoryRegistry.taskEntity(category));
        DynamicObject task = taskHelper.loadSingle(taskId);
        if (task == null) {
            task = taskHelper.generateEmptyDynamicObject();
            task.set("id", taskId);
            task.set("createtime", now);
        }
        // The header carries its task id under "taskid" as the details do, so one task filter
        // serves both (the integration result page reads the header that way).
        task.set("taskid", taskId);
        task.set("number", req.getVersion());
        task.set("version", req.getVersion());
        task.set("creator", creatorId);
        task.set("desc", req.getDesc());
        task.set("category", category);
        task.set("source", req.getSource());
        task.set("trial", req.isTrial());
        task.set("startdate", req.getStartDate());
        task.set("enddate", req.getEndDate());
        setCounters(task, allPersons.size(), allFiles.size());
        taskHelper.save(new DynamicObject[] {task});
        subHelper.save(subRows.toArray(new DynamicObject[0]));
        detailHelper.save(detailRows.toArray(new DynamicObject[0]));

        // Slimming: the details now live in the detail rows.
        req.setDetail(new ArrayList<>());
        LOG.info("task {} ({}) stored: {} sub-tasks, {} details, {} persons", taskId, category, result.size(),
                detailRows.size(), allPersons.size());
        return result;
    }

    /**
     * A job that runs {@link WTCMainTaskExecutor} for the task. Its params: {@code category},
     * {@code appId}, {@code mainTaskId}, {@code version}, {@code creatorId}, {@code subTaskIds} and
     * {@code shardingIndexes} (by sharding index), {@code taskParams} (a copy of the request's
     * params, e.g. {@code orgid}) and {@code extParams}.
     */
    public static JobInfo getMainTaskExecutorJobInfo(WTCTaskRequestStd req, List<WTCTaskDispatchRequest> subs) {
        List<WTCTaskDispatchRequest> ordered = new ArrayList<>(subs == null ? Collections.emptyList() : subs);
        ordered.sort(Comparator.comparingInt(WTCTaskDispatchRequest::getShardingIndex));
        List<Long> subTaskIds = new ArrayList<>(ordered.size());
        List<Integer> indexes = new ArrayList<>(ordered.size());
        for (WTCTaskDispatchRequest sub : ordered) {
            subTaskIds.add(sub.getSubTaskId());
            indexes.add(sub.getShardingIndex());
        }
        long creatorId = req.getCreatorId() != 0L ? req.getCreatorId() : RequestContext.get().getCurrUserId();
        Map<String, Object> params = new HashMap<>(16);
        params.put(WTCMainTaskExecutor.CATEGORY, req.getCategory());
        params.put(WTCMainTaskExecutor.APP_ID, req.getAppId());
        params.put(WTCMainTaskExecutor.MAIN_TASK_ID, req.getTaskId());
        params.put(WTCMainTaskExecutor.VERSION, req.getVersion());
        params.put(WTCMainTaskExecutor.CREATOR_ID, creatorId);
        params.put(WTCMainTaskExecutor.SUB_TASK_IDS, subTaskIds);
        params.put(WTCMainTaskExecutor.SHARDING_INDEXES, indexes);
        params.put(WTCMainTaskExecutor.TASK_PARAMS, req.getParams() == null ? new HashMap<>() : new HashMap<>(req.getParams()));
        params.put(WTCMainTaskExecutor.EXT_PARAMS, req.getExtParams());

        Object name = req.getParams() == null ? null : req.getParams().get("name");
        JobInfo job = new JobInfo();
        job.setId(String.valueOf(req.getTaskId()));
        job.setAppId(req.getAppId());
        job.setJobType(JobType.REALTIME);
        job.setName(name == null ? req.getCategory() : String.valueOf(name));
        job.setCaption(job.getName());
        job.setTaskClassname(WTCMainTaskExecutor.class.getName());
        job.setRunByUserId(creatorId);
        job.setRunByOrgId(RequestContext.get().getOrgId());
        job.setParams(params);
        return job;
    }

    /**
     * Runs a task behind a progress form: the category's processor (from {@code wtctask.properties})
     * builds and stores the task ({@code beforeGenTaskForm}, {@code genTaskForm},
     * {@code afterGenTaskForm}), and the main-task job runs through {@link JobForm#dispatch}, which
     * calls {@code cb}'s plugin back with the task info when done.
     */
    public static void showProgress(IFormView view, CloseCallBack cb, String caption, String category, WTCTaskForm form) {
        TaskFormProcessorService processor = WTCTaskCategoryRegistry.newInstance(
                WTCTaskCategoryRegistry.processorClass(category), TaskFormProcessorService.class);
        processor.beforeGenTaskForm(form);
        WTCTaskForm genForm = processor.genTaskForm(form);
        processor.afterGenTaskForm(genForm);

        WTCTaskRequestStd req = genForm.getTaskRequest();
        List<WTCTaskDispatchRequest> subs = genForm.getSubTaskDispatchRequestList();
        JobInfo job = getMainTaskExecutorJobInfo(req, subs);
        job.setCaption(caption);
        JobFormInfo jobFormInfo = new JobFormInfo(job);
        jobFormInfo.setClickClassName(genForm.getClickClassName());
        jobFormInfo.setCanBackground(genForm.isCanBackground());
        jobFormInfo.setCloseCallBack(cb);
        LOG.info("showProgress {}: task {} with {} sub-tasks", caption, req.getTaskId(), subs.size());
        JobForm.dispatch(jobFormInfo, view);
    }

    private static void setCounters(DynamicObject row, int persons, int files) {
        row.set("totalattperson", persons);
        row.set("runattperson", 0);
        row.set("succeedattperson", 0);
        row.set("failedattperson", 0);
        row.set("notrunattperson", persons);
        row.set("totalattfile", files);
        row.set("runattfile", 0);
        row.set("succeedattfile", 0);
        row.set("failedattfile", 0);
        row.set("notrunattfile", files);
    }

    /**
     * Reads the detail maps into {@code attfileboid, attfile, employee, org}. Maps with no file
     * boid are dropped, and a repeated boid is kept once.
     */
    private static List<Map<String, Object>> normalize(List<Map<String, Object>> details) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (Map<String, Object> detail : details) {
            Long boid = toId(detail.get("attfileboid"));
            if (boid == null || !seen.add(boid)) {
                continue;
            }
            Map<String, Object> row = new HashMap<>(8);
            row.put("attfileboid", boid);
            row.put("attfile", toId(detail.get("attfile")));
            Long employee = toId(detail.get("employee"));
            row.put("employee", employee == null ? 0L : employee);
            row.put("org", toId(detail.get("org")));
            result.add(row);
        }
        return result;
    }

    /** Groups details by employee (in first-seen order) and packs whole groups into shards. */
    private static List<List<Map<String, Object>>> shard(List<Map<String, Object>> details, int shardSize) {
        Map<Object, List<Map<String, Object>>> byEmployee = new LinkedHashMap<>();
        for (Map<String, Object> detail : details) {
            Long employee = (Long) detail.get("employee");
            Object key = employee != null && employee != 0L ? employee : "file" + detail.get("attfileboid");
            byEmployee.computeIfAbsent(key, k -> new ArrayList<>()).add(detail);
        }
        List<List<Map<String, Object>>> shards = new ArrayList<>();
        List<Map<String, Object>> current = new ArrayList<>();
        for (List<Map<String, Object>> group : byEmployee.values()) {
            if (!current.isEmpty() && current.size() + group.size() > shardSize) {
                shards.add(current);
                current = new ArrayList<>();
            }
            current.addAll(group);
        }
        if (!current.isEmpty()) {
            shards.add(current);
        }
        return shards;
    }

    /** The id of a detail-map value; null for none or 0. */
    private static Long toId(Object value) {
        return value instanceof Number && ((Number) value).longValue() != 0L ? ((Number) value).longValue() : null;
    }
}
