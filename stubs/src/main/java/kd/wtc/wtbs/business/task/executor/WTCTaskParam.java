/* Stand-in for the task framework's sub-task parameters (plain stand-in: a bean). */
package kd.wtc.wtbs.business.task.executor;

import java.util.Collections;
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

    private Map<String, Object> params = new HashMap<>();

    public WTCTaskParam() {
    }

    public WTCTaskParam(long mainTaskId, long taskId, int shardingIndex, String taskCategory, Map<String, Object> params) {
        this.mainTaskId = mainTaskId;
        this.taskId = taskId;
        this.shardingIndex = shardingIndex;
        this.taskCategory = taskCategory;
        setParams(params);
    }

    public long getMainTaskId() {
        return mainTaskId;
    }

    public void setMainTaskId(long mainTaskId) {
        this.mainTaskId = mainTaskId;
    }

    /** The sub-task id. */
    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public int getShardingIndex() {
        return shardingIndex;
    }

    public void setShardingIndex(int shardingIndex) {
        this.shardingIndex = shardingIndex;
    }

    public String getTaskCategory() {
        return taskCategory;
    }

    public void setTaskCategory(String taskCategory) {
        this.taskCategory = taskCategory;
    }

    /** One request parameter, or null. */
    public Object getParam(String key) {
        return params.get(key);
    }

    public Map<String, Object> getParams() {
        return Collections.unmodifiableMap(params);
    }

    public void setParams(Map<String, Object> params) {
        this.params = params == null ? new HashMap<>() : new HashMap<>(params);
    }

    @Override
    public String toString() {
        return "WTCTaskParam[mainTaskId=" + mainTaskId + ", taskId=" + taskId + ", shardingIndex="
                + shardingIndex + ", category=" + taskCategory + ", params=" + params + "]";
    }
}
