/* Stand-in for the task framework's task request (plain stand-in: a bean). */
package kd.wtc.wtbs.business.caltask.common;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A request to run a task of a category: identity, creator, the parameters handed to every
 * sub-task and the details (one map per attendance file) that sharding splits up.
 */
public class WTCTaskRequestStd implements Serializable {

    private static final long serialVersionUID = 1L;

    private long taskId;

    private String version;

    private String desc;

    private Date startDate;

    private Date endDate;

    private boolean trial;

    private String source;

    private long creatorId;

    private String category;

    private String appId;

    private List<Map<String, Object>> detail;

    private Map<String, Object> params;

    private Map<String, Object> extParams;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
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

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    /** The {@code WTCSource} code. */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** One map per attendance file (keys attfileboid, attfile, employee, org, ...). */
    public List<Map<String, Object>> getDetail() {
        return detail;
    }

    public void setDetail(List<Map<String, Object>> detail) {
        this.detail = detail;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getExtParams() {
        return extParams;
    }

    public void setExtParams(Map<String, Object> extParams) {
        this.extParams = extParams;
    }

    @Override
    public String toString() {
        return "WTCTaskRequestStd[taskId=" + taskId + ", category=" + category + ", appId=" + appId
                + ", version=" + version + ", creatorId=" + creatorId + ", source=" + source
                + ", details=" + (detail == null ? 0 : detail.size()) + ", params=" + params + "]";
    }
}
