/* Stand-in for the SDK's "withdraw task finished" event arguments (working replacement: value holder). */
package kd.sdk.wtc.wtis.business.task;

import java.util.List;
import java.util.Map;

/**
 * The finished withdraw task, its extension parameters and the file boids withdrawn or not.
 * The lists are kept as given.
 */
public class AttDataWithdrawTaskFinishedEventArgs {

    private final Long taskId;

    private final Map<String, Object> extParams;

    private final List<Long> successAttFileBoids;

    private final List<Long> failedAttFileBoids;

    public AttDataWithdrawTaskFinishedEventArgs(Long taskId, Map<String, Object> extParams,
            List<Long> successAttFileBoids, List<Long> failedAttFileBoids) {
        this.taskId = taskId;
        this.extParams = extParams;
        this.successAttFileBoids = successAttFileBoids;
        this.failedAttFileBoids = failedAttFileBoids;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Map<String, Object> getExtParams() {
        return extParams;
    }

    public List<Long> getSuccessAttFileBoids() {
        return successAttFileBoids;
    }

    public List<Long> getFailedAttFileBoids() {
        return failedAttFileBoids;
    }
}
