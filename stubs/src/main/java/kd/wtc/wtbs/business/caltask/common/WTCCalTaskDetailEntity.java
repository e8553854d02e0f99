/* Stand-in for the task framework's task-detail entity (plain stand-in: a bean read from a task-detail row). */
package kd.wtc.wtbs.business.caltask.common;

/**
 * One task detail: the attendance file (boid) of one person in one sub-task.
 */
public class WTCCalTaskDetailEntity {

    private Long id;

    private Long attFileBoId;

    /** The task-detail row id. */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** The attendance file's business id (boid). */
    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    @Override
    public String toString() {
        return "WTCCalTaskDetailEntity[id=" + id + ", attFileBoId=" + attFileBoId + "]";
    }
}
