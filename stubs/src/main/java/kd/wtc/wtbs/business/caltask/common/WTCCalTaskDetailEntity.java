/* Stand-in for the task framework's task-detail entity (plain stand-in: a bean read from a task-detail row). */
package kd.wtc.wtbs.business.caltask.common;

/**
 * One task detail: the attendance file (boid and version) of one person in one sub-task.
 */
public class WTCCalTaskDetailEntity {

    private Long id;

    private long taskId;

    private long subTaskId;

    private Long attFileBoId;

    private Long attFileId;

    private Long employeeId;

    private Long orgId;

    private String generStatus;

    private String taskDetailState;

    /** The task-detail row id. */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(long subTaskId) {
        this.subTaskId = subTaskId;
    }

    /** The attendance file's business id (boid). */
    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    /** The attendance file's version id. */
    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getGenerStatus() {
        return generStatus;
    }

    public void setGenerStatus(String generStatus) {
        this.generStatus = generStatus;
    }

    public String getTaskDetailState() {
        return taskDetailState;
    }

    public void setTaskDetailState(String taskDetailState) {
        this.taskDetailState = taskDetailState;
    }

    @Override
    public String toString() {
        return "WTCCalTaskDetailEntity[id=" + id + ", taskId=" + taskId + ", subTaskId=" + subTaskId
                + ", attFileBoId=" + attFileBoId + ", attFileId=" + attFileId + ", employeeId=" + employeeId + "]";
    }
}
