/* Stand-in for the task tracer's task description (plain stand-in: a bean). */
package kd.wtc.wtbs.business.task.trace;

/**
 * Which task a trace belongs to.
 */
public class TaskDesc {

    private final String category;

    private final String taskNumber;

    private final long mainTaskId;

    private final long subTaskId;

    private final long parentId;

    private final int shardingIndex;

    private final long userId;

    public TaskDesc(String category, String taskNumber, long mainTaskId, long subTaskId, long parentId,
            int shardingIndex, long userId) {
        this.category = category;
        this.taskNumber = taskNumber;
        this.mainTaskId = mainTaskId;
        this.subTaskId = subTaskId;
        this.parentId = parentId;
        this.shardingIndex = shardingIndex;
        this.userId = userId;
    }

    public String getCategory() {
        return category;
    }

    public String getTaskNumber() {
        return taskNumber;
    }

    public long getMainTaskId() {
        return mainTaskId;
    }

    public long getSubTaskId() {
        return subTaskId;
    }

    public long getParentId() {
        return parentId;
    }

    public int getShardingIndex() {
        return shardingIndex;
    }

    public long getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return category + "/" + taskNumber + " main=" + mainTaskId + " sub=" + subTaskId + " shard=" + shardingIndex
                + " user=" + userId;
    }
}
