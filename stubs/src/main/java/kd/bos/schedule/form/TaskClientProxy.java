/* Stand-in for the platform's client-side task proxy (plain stand-in: knows which tasks are running). */
package kd.bos.schedule.form;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tells the client whether a scheduled task still exists: true only while it runs.
 */
public final class TaskClientProxy {

    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

    private TaskClientProxy() {
    }

    public static boolean isExistTask(String taskId) {
        return taskId != null && RUNNING.contains(taskId);
    }

    /** Marks the task as running (called by the stand-in scheduler). */
    public static void taskStarted(String taskId) {
        if (taskId != null) {
            RUNNING.add(taskId);
        }
    }

    /** Marks the task as ended (called by the stand-in scheduler). */
    public static void taskFinished(String taskId) {
        if (taskId != null) {
            RUNNING.remove(taskId);
        }
    }
}
