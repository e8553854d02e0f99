/* Stand-in for the SDK's task-dispatch answer (plain stand-in: interface only). */
package kd.sdk.wtc.wtbs.business.task;

/**
 * The outcome of dispatching a task.
 */
public interface DispatchTaskResp {

    boolean isSuccess();

    String getErrorMsg();

    Long getTaskId();
}
