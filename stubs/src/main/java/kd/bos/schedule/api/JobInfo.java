/* Stand-in for the platform's scheduled-job description (plain stand-in: a bean). */
package kd.bos.schedule.api;

import java.util.Map;

/**
 * A job for the scheduler: which task class to run, with which parameters, for whom.
 */
public class JobInfo {

    private String id;

    private String appId;

    private JobType jobType;

    private String name;

    private String caption;

    private String taskClassname;

    private long runByUserId;

    private long runByOrgId;

    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The fully qualified name of the {@code AbstractTask} subclass to run. */
    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public long getRunByOrgId() {
        return runByOrgId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "JobInfo[id=" + id + ", appId=" + appId + ", name=" + name + ", taskClassname=" + taskClassname + "]";
    }
}
