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

    private final int shardingIndex;

    private final long userId;

    /**
     * @param parentId the parent trace's id (not kept by the stand-in)
     */
    public TaskDesc(String category, String taskNumber, long mainTaskId, long subTaskId, long parentId,
            int shardingIndex, long userId) {
        this.category = category;
        this.taskNumber = taskNumber;
        this.mainTaskId = mainTaskId;
        this.subTaskId = subTaskId;
        this.shardingIndex = shardingIndex;
        this.userId = userId;
    }

    @Override
    public String toString() {
        return category + "/" + taskNumber + " main=" + mainTaskId + " sub=" + subTaskId + " shard=" + shardingIndex
                + " user=" + userId;
    }
}
