/* Stand-in for the task framework's sub-task parameters (plain stand-in: a bean). */
package kd.wtc.wtbs.business.task.executor;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of one running sub-task: main task id, sub-task id, shard index, category and the
 * request parameters of the task (e.g. {@code orgid}).
 */
public class WTCTaskParam {

    private long mainTaskId;

    private long taskId;

    private int shardingIndex;

    private String taskCategory;

    private Map<String, Object> params;

    public WTCTaskParam(long mainTaskId, long taskId, int shardingIndex, String taskCategory, Map<String, Object> params) {
        this.mainTaskId = mainTaskId;
        this.taskId = taskId;
        this.shardingIndex = shardingIndex;
        this.taskCategory = taskCategory;
        this.params = params == null ? new HashMap<>() : new HashMap<>(params);
    }

    public long getMainTaskId() {
        return mainTaskId;
    }

    /** The sub-task id. */
    public long getTaskId() {
        return taskId;
    }

    public int getShardingIndex() {
        return shardingIndex;
    }

    public String getTaskCategory() {
        return taskCategory;
    }

    /** One request parameter, or null. */
    public Object getParam(String key) {
        return params.get(key);
    }

    @Override
    public String toString() {
        return "WTCTaskParam[mainTaskId=" + mainTaskId + ", taskId=" + taskId + ", shardingIndex="
                + shardingIndex + ", category=" + taskCategory + ", params=" + params + "]";
    }
}
