/* Stand-in for the task framework's sharding (sub-task) base class (working replacement: runs one shard, with stop requests and progress kept here). */
package kd.wtc.wtbs.business.task.executor;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCCalSubTaskEntity;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.base.WTCTaskCategoryRegistry;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;

/**
 * One shard of a distributed task. The main-task executor calls {@link #runSubTask} for each
 * sub-task (the scheduler may also run it directly through {@link #execute(RequestContext, Map)}):
 * a sub-task that was terminated or asked to stop before it starts goes to
 * {@link #onSubTaskTerminatedBeforeExecute}, any other one is marked running and handed to
 * {@link #execute(RequestContext, WTCTaskParam)}.
 */
public abstract class WTCShardingAbleTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(WTCShardingAbleTask.class);

    /** Runs the shard. */
    public abstract void execute(RequestContext requestContext, WTCTaskParam taskParam);

    /** The shard's detail list (not used by the framework stand-in). */
    protected abstract List<Object> doGetShardingDetailList(long mainTaskId, long subTaskId, String category);

    /**
     * Scheduler entry: params {@code mainTaskId}, {@code subTaskId}, {@code shardingIndex},
     * {@code category} and the request parameters under {@code taskParams}.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Object taskParams = params.get("taskParams");
        @SuppressWarnings("unchecked")
        Map<String, Object> requestParams = taskParams instanceof Map ? (Map<String, Object>) taskParams : null;
        WTCTaskParam taskParam = new WTCTaskParam(toLong(params.get("mainTaskId")), toLong(params.get("subTaskId")),
                (int) toLong(params.get("shardingIndex")), (String) params.get("category"), requestParams);
        runSubTask(requestContext, taskParam);
    }

    /**
     * Runs one sub-task: the terminated hook when it was stopped or terminated before it started,
     * else {@link #execute(RequestContext, WTCTaskParam)}. A sub-task still running afterwards is
     * closed as FINISHED, or FAILED when execute threw (the exception is rethrown).
     */
    public final void runSubTask(RequestContext requestContext, WTCTaskParam taskParam) {
        String category = taskParam.getTaskCategory();
        long subTaskId = taskParam.getTaskId();
        WTCCalSubTaskEntity before = WTCTaskServiceHelper.loadSubTaskById(category, subTaskId);
        WTCSubTaskStatus state = before == null ? null : before.getSubTaskStatus();
        if (state == WTCSubTaskStatus.TERMINATED || WTCShardingTaskHelper.isStop(subTaskId)) {
            LOG.info("sub-task {} of task {} terminated before it ran", subTaskId, taskParam.getMainTaskId());
            onSubTaskTerminatedBeforeExecute(taskParam);
            WTCTaskServiceHelper.updateSubTaskStatus(category, subTaskId, WTCSubTaskStatus.TERMINATED);
            return;
        }
        if (state != null && state.isTerminal()) {
            LOG.info("sub-task {} is already {}, not run again", subTaskId, state);
            return;
        }
        WTCTaskServiceHelper.updateSubTaskStatus(category, subTaskId, WTCSubTaskStatus.RUNNING);
        boolean failed = true;
        try {
            execute(requestContext, taskParam);
            failed = false;
        } finally {
            WTCCalSubTaskEntity after = WTCTaskServiceHelper.loadSubTaskById(category, subTaskId);
            if (after != null && (after.getSubTaskStatus() == null || !after.getSubTaskStatus().isTerminal())) {
                WTCTaskServiceHelper.updateSubTaskStatus(category, subTaskId,
                        failed ? WTCSubTaskStatus.FAILED : WTCSubTaskStatus.FINISHED);
            }
        }
    }

    /**
     * Called instead of execute when the sub-task was terminated before it ran. The default moves
     * the totals into the not-run counters and marks the sub-task TERMINATED; returns false.
     */
    protected boolean onSubTaskTerminatedBeforeExecute(WTCTaskParam taskParam) {
        WTCCalSubTaskEntity sub = WTCTaskServiceHelper.loadSubTaskById(taskParam.getTaskCategory(), taskParam.getTaskId());
        if (sub != null) {
            sub.setSubTaskStatus(WTCSubTaskStatus.TERMINATED);
            sub.setRunAttPerson(0);
            sub.setSucceedAttPerson(0);
            sub.setFailedAttPerson(0);
            sub.setNotRunAttPerson(sub.getTotalAttPerson());
            sub.setRunAttFile(0);
            sub.setSucceedAttFile(0);
            sub.setFailedAttFile(0);
            sub.setNotRunAttFile(sub.getTotalAttFile());
            WTCTaskServiceHelper.updateTaskSub(taskParam.getTaskCategory(), sub);
        }
        return false;
    }

    /** Text recorded on details of a terminated sub-task. */
    protected String getTerminatedStr() {
        return "任务已终止。";
    }

    static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }

    /**
     * Stop requests and progress of sub-tasks. A stop may be requested for a sub-task or for a
     * whole task (its main task id); {@link #isStop} is true for a sub-task once either was
     * requested.
     */
    public static class WTCShardingTaskHelper {

        private static final Set<Long> STOPS = ConcurrentHashMap.newKeySet();

        private static final Map<Long, Object[]> PROGRESS = new ConcurrentHashMap<>();


        protected WTCShardingTaskHelper() {
        }

        /** True once a stop was requested for the sub-task or for its task. */
        public static boolean isStop(long subTaskId) {
            if (STOPS.isEmpty()) {
                return false;
            }
            if (STOPS.contains(subTaskId)) {
                return true;
            }
            Long mainTaskId = mainTaskIdOf(subTaskId);
            return mainTaskId != null && STOPS.contains(mainTaskId);
        }

        /** Records a sub-task's progress (0..100) and payload (the last one wins). */
        public static void reportProgress(long subTaskId, int percent, String payload) {
            Object[] entry = {percent, payload};
            PROGRESS.put(subTaskId, entry);
        }

        /** Asks a sub-task, or every sub-task of a task, to stop (stand-in hook). */
        public static void requestStop(long taskOrSubTaskId) {
            STOPS.add(taskOrSubTaskId);
        }

        /** The last reported percent of a sub-task, or null (stand-in hook). */
        public static Integer getProgress(long subTaskId) {
            Object[] entry = PROGRESS.get(subTaskId);
            return entry == null ? null : (Integer) entry[0];
        }

        /** Forgets stop requests and progress (stand-in hook). */
        public static void reset() {
            STOPS.clear();
            PROGRESS.clear();
        }

        private static Long mainTaskIdOf(long subTaskId) {
            for (String category : WTCTaskCategoryRegistry.categories()) {
                DynamicObject row = new HRBaseServiceHelper(WTCTaskCategoryRegistry.subTaskEntity(category))
                        .loadSingle(subTaskId);
                if (row != null) {
                    return row.getLong("taskid");
                }
            }
            return null;
        }
    }
}
