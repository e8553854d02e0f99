/* Stand-in for the platform's task state (plain stand-in: a JSON bean with id, end flag and data). */
package kd.bos.schedule.api;

/**
 * State of a scheduled task as the client sees it: its id, whether it ended, and the JSON text of
 * the custom data the task published.
 */
public class TaskInfo {

    private String id;

    private boolean taskEnd;

    private String data;

    public TaskInfo() {
    }

    public TaskInfo(String id, boolean taskEnd, String data) {
        this.id = id;
        this.taskEnd = taskEnd;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    /** JSON text of the task's custom data, or null when it published none. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "TaskInfo[id=" + id + ", taskEnd=" + taskEnd + ", data=" + data + "]";
    }
}
