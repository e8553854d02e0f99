/* Stand-in for the task framework's main-task executor (working replacement: runs every sub-task of a task and publishes the summed result). */
package kd.wtc.wtbs.business.task.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.base.WTCTaskCategoryRegistry;
import kd.wtc.wtbs.business.task.common.WTCTaskBusinessStatusEnum;

/**
 * Runs a distributed task (the job built by {@code WTCDistributeTaskHelper.getMainTaskExecutorJobInfo}):
 * for each sub-task, in sharding order, a new instance of the category's sharding task (from
 * {@code wtctask.properties}) runs it in the calling thread. A failing sub-task is logged and the
 * others still run. Then the sub-task counters are summed onto the task row, the task row's
 * {@code genstatus} gets the business outcome ({@link WTCTaskBusinessStatusEnum} sign) and the
 * result is published as custom data:
 * {@code {taskId, version, category, subTaskCount, total, success, fail, notRun, totalFile,
 * successFile, failFile, notRunFile, status}}.
 */
public class WTCMainTaskExecutor extends AbstractTask {

    public static final String CATEGORY = "category";
    public static final String APP_ID = "appId";
    public static final String MAIN_TASK_ID = "mainTaskId";
    public static final String VERSION = "version";
    public static final String CREATOR_ID = "creatorId";
    public static final String SUB_TASK_IDS = "subTaskIds";
    public static final String SHARDING_INDEXES = "shardingIndexes";
    public static final String TASK_PARAMS = "taskParams";
    public static final String EXT_PARAMS = "extParams";

    private static final Log LOG = LogFactory.getLog(WTCMainTaskExecutor.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String category = (String) params.get(CATEGORY);
        long mainTaskId = WTCShardingAbleTask.toLong(params.get(MAIN_TASK_ID));
        List<Long> subTaskIds = toLongList(params.get(SUB_TASK_IDS));
        List<Long> indexes = toLongList(params.get(SHARDING_INDEXES));
        Map<String, Object> taskParams = toMap(params.get(TASK_PARAMS));
        String caption = taskParams.get("name") == null ? category : String.valueOf(taskParams.get("name"));
        LOG.info("WTCMainTaskExecutor task {} ({}): {} sub-tasks", mainTaskId, category, subTaskIds.size());
        try {
            String shardingTaskClass = WTCTaskCategoryRegistry.shardingTaskClass(category);
            for (int i = 0; i < subTaskIds.size(); i++) {
                long subTaskId = subTaskIds.get(i);
                int index = i < indexes.size() ? indexes.get(i).intValue() : i;
                WTCTaskParam taskParam = new WTCTaskParam(mainTaskId, subTaskId, index, category, taskParams);
                try {
                    WTCShardingAbleTask task = WTCTaskCategoryRegistry.newInstance(shardingTaskClass, WTCShardingAbleTask.class);
                    task.runSubTask(requestContext, taskParam);
                } catch (RuntimeException e) {
                    LOG.warn("WTCMainTaskExecutor sub-task {} of task {} failed: {}", subTaskId, mainTaskId, e);
                }
                feedbackProgress((i + 1) * 100 / subTaskIds.size(), caption, null);
            }
        } finally {
            feedbackCustomdata(finish(category, mainTaskId, (String) params.get(VERSION), subTaskIds.size()));
        }
    }

    /** Sums the sub-tasks onto the task row, stores its outcome and builds the result data. */
    private Map<String, Object> finish(String category, long mainTaskId, String version, int subTaskCount) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("taskId", mainTaskId);
        result.put(VERSION, version);
        result.put(CATEGORY, category);
        result.put("subTaskCount", subTaskCount);
        DynamicObject task = null;
        try {
            task = WTCTaskServiceHelper.rollUpSubTasks(category, mainTaskId);
        } catch (RuntimeException e) {
            LOG.warn("WTCMainTaskExecutor cannot sum the sub-tasks of task {}: {}", mainTaskId, e);
        }
        int total = task == null ? 0 : task.getInt("totalattperson");
        int success = task == null ? 0 : task.getInt("succeedattperson");
        // All persons succeeded (also when there were none): success; none: failed; else half.
        WTCTaskBusinessStatusEnum status = success >= total ? WTCTaskBusinessStatusEnum.SUCCESS
                : success > 0 ? WTCTaskBusinessStatusEnum.HALF : WTCTaskBusinessStatusEnum.FAILED;
        if (task != null) {
            if (version == null) {
                result.put(VERSION, task.getString("version"));
            }
            task.set("genstatus", status.getSign());
            new HRBaseServiceHelper(WTCTaskCategoryRegistry.taskEntity(category)).updateOne(task);
        }
        result.put("total", total);
        result.put("success", success);
        result.put("fail", task == null ? 0 : task.getInt("failedattperson"));
        result.put("notRun", task == null ? 0 : task.getInt("notrunattperson"));
        result.put("totalFile", task == null ? 0 : task.getInt("totalattfile"));
        result.put("successFile", task == null ? 0 : task.getInt("succeedattfile"));
        result.put("failFile", task == null ? 0 : task.getInt("failedattfile"));
        result.put("notRunFile", task == null ? 0 : task.getInt("notrunattfile"));
        result.put("status", status.getSign());
        LOG.info("WTCMainTaskExecutor task {} done: {}", mainTaskId, result);
        return result;
    }

    private static List<Long> toLongList(Object value) {
        if (!(value instanceof Iterable)) {
            return Collections.emptyList();
        }
        List<Long> result = new ArrayList<>();
        for (Object item : (Iterable<?>) value) {
            result.add(WTCShardingAbleTask.toLong(item));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Object value) {
        return value instanceof Map ? new HashMap<>((Map<String, Object>) value) : new HashMap<>();
    }
}
