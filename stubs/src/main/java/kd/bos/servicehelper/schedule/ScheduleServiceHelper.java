/* Stand-in for the platform's scheduler service (plain stand-in: runs the job's task in the calling thread). */
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.TaskClientProxy;

/**
 * Scheduler: {@link #dispatch} creates the job's task class, runs it at once in the calling thread
 * and records the ended task's {@link TaskInfo}.
 */
public final class ScheduleServiceHelper {

    private static final Log LOG = LogFactory.getLog(ScheduleServiceHelper.class);

    private static final AtomicLong JOB_SEQ = new AtomicLong();

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private static final List<JobInfo> DISPATCHED = new CopyOnWriteArrayList<>();

    private ScheduleServiceHelper() {
    }

    /**
     * Runs the job: creates the class named by {@link JobInfo#getTaskClassname()} (public no-arg
     * constructor, extends AbstractTask), marks the job running in {@link TaskClientProxy}, calls
     * {@code execute(RequestContext.get(), params)}, logs any exception the task throws, and records
     * {@code TaskInfo{id, taskEnd=true, data=JSON of the task's custom data}}.
     *
     * @return the job id (the JobInfo's id, or a generated one when it has none)
     * @throws KDException when the task class cannot be created
     */
    public static String dispatch(JobInfo jobInfo) {
        String taskId = jobInfo.getId();
        if (taskId == null || taskId.isEmpty() || "null".equals(taskId)) {
            taskId = "job" + JOB_SEQ.incrementAndGet();
        }
        AbstractTask task = newTask(jobInfo.getTaskClassname());
        DISPATCHED.add(jobInfo);
        Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams();
        TaskClientProxy.taskStarted(taskId);
        try {
            task.execute(RequestContext.get(), params);
        } catch (Exception e) {
            LOG.error("ScheduleServiceHelper task " + taskId + " (" + jobInfo.getTaskClassname() + ") failed", e);
        } finally {
            TaskClientProxy.taskFinished(taskId);
        }
        Map<String, Object> customData = task.getCustomData();
        TASKS.put(taskId, new TaskInfo(taskId, true, customData == null ? null : JSON.toJSONString(customData)));
        return taskId;
    }

    /** The recorded state of a dispatched task, or null (stand-in hook). */
    public static TaskInfo getTaskInfo(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    /** Every JobInfo dispatched so far, oldest first (stand-in hook). */
    public static List<JobInfo> getDispatchedJobs() {
        return DISPATCHED;
    }

    /** Forgets the dispatched jobs and task states (stand-in hook). */
    public static void reset() {
        DISPATCHED.clear();
        TASKS.clear();
    }

    private static AbstractTask newTask(String className) {
        if (className == null || className.isEmpty()) {
            throw new KDException("ScheduleServiceHelper: the job names no task class");
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> clazz = Class.forName(className, true,
                    loader == null ? ScheduleServiceHelper.class.getClassLoader() : loader);
            return (AbstractTask) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDException("ScheduleServiceHelper: cannot create task " + className, e);
        }
    }
}
