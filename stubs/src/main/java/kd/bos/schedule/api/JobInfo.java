/* Stand-in for the platform's scheduled-job description (plain stand-in: a bean). */
package kd.bos.schedule.api;

import java.util.Map;

/**
 * A job for the scheduler: which task class to run, with which parameters, for whom.
 */
public class JobInfo {

    private String id;

    private String appId;

    private String name;

    private String taskClassname;

    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Not kept by the stand-in. */
    public void setJobType(JobType jobType) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Not kept by the stand-in. */
    public void setCaption(String caption) {
    }

    /** The fully qualified name of the {@code AbstractTask} subclass to run. */
    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    /** Not kept by the stand-in. */
    public void setRunByUserId(long runByUserId) {
    }

    /** Not kept by the stand-in. */
    public void setRunByOrgId(long runByOrgId) {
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
