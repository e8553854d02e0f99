/* Stand-in for the task framework's sub-task entity (plain stand-in: a bean of a sub-task row's state and counters). */
package kd.wtc.wtbs.business.caltask.common;

import java.util.Date;

import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;

/**
 * State, times and counters of one sub-task (one shard of a task).
 */
public class WTCCalSubTaskEntity {

    private long id;

    private long taskId;

    private WTCSubTaskStatus subTaskStatus;

    private Date startDate;

    private Date endDate;

    private Date refreshTime;

    private int totalAttPerson;

    private int runAttPerson;

    private int succeedAttPerson;

    private int failedAttPerson;

    private int notRunAttPerson;

    private int totalAttFile;

    private int runAttFile;

    private int succeedAttFile;

    private int failedAttFile;

    private int notRunAttFile;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The main task id. */
    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public WTCSubTaskStatus getSubTaskStatus() {
        return subTaskStatus;
    }

    public void setSubTaskStatus(WTCSubTaskStatus subTaskStatus) {
        this.subTaskStatus = subTaskStatus;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(Date refreshTime) {
        this.refreshTime = refreshTime;
    }

    public int getTotalAttPerson() {
        return totalAttPerson;
    }

    public void setTotalAttPerson(int totalAttPerson) {
        this.totalAttPerson = totalAttPerson;
    }

    public int getRunAttPerson() {
        return runAttPerson;
    }

    public void setRunAttPerson(int runAttPerson) {
        this.runAttPerson = runAttPerson;
    }

    public int getSucceedAttPerson() {
        return succeedAttPerson;
    }

    public void setSucceedAttPerson(int succeedAttPerson) {
        this.succeedAttPerson = succeedAttPerson;
    }

    public int getFailedAttPerson() {
        return failedAttPerson;
    }

    public void setFailedAttPerson(int failedAttPerson) {
        this.failedAttPerson = failedAttPerson;
    }

    public int getNotRunAttPerson() {
        return notRunAttPerson;
    }

    public void setNotRunAttPerson(int notRunAttPerson) {
        this.notRunAttPerson = notRunAttPerson;
    }

    public int getTotalAttFile() {
        return totalAttFile;
    }

    public void setTotalAttFile(int totalAttFile) {
        this.totalAttFile = totalAttFile;
    }

    public int getRunAttFile() {
        return runAttFile;
    }

    public void setRunAttFile(int runAttFile) {
        this.runAttFile = runAttFile;
    }

    public int getSucceedAttFile() {
        return succeedAttFile;
    }

    public void setSucceedAttFile(int succeedAttFile) {
        this.succeedAttFile = succeedAttFile;
    }

    public int getFailedAttFile() {
        return failedAttFile;
    }

    public void setFailedAttFile(int failedAttFile) {
        this.failedAttFile = failedAttFile;
    }

    public int getNotRunAttFile() {
        return notRunAttFile;
    }

    public void setNotRunAttFile(int notRunAttFile) {
        this.notRunAttFile = notRunAttFile;
    }

    @Override
    public String toString() {
        return "WTCCalSubTaskEntity[id=" + id + ", taskId=" + taskId + ", status=" + subTaskStatus
                + ", persons(total/run/ok/fail/notrun)=" + totalAttPerson + "/" + runAttPerson + "/"
                + succeedAttPerson + "/" + failedAttPerson + "/" + notRunAttPerson
                + ", files(total/run/ok/fail/notrun)=" + totalAttFile + "/" + runAttFile + "/"
                + succeedAttFile + "/" + failedAttFile + "/" + notRunAttFile + "]";
    }
}
