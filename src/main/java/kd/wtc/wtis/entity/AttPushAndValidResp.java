/*
 * Answer of the push API. A response built from an error message reports a failed check; one built
 * from the task id is the success form and then carries the page values of the push (form cache,
 * flagged file ids, all file boids) and, for a synchronous push, the push result. The empty
 * response of the interface defaults is not a success.
 */
package kd.wtc.wtis.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 考勤推送校验结果
 */
public class AttPushAndValidResp implements Serializable {

    private static final long serialVersionUID = 5203710838271965014L;

    private final boolean success;

    private String errMsg;

    private Long taskId;

    /**
     * 存档日期不一致的考勤档案boid
     */
    private Set<String> attfileErrorIdSet;

    /**
     * 所有的考勤档案boid
     */
    private List<Object> allAttfileBid;

    /**
     * 需放入页面缓存的参数
     */
    private Map<String, String> formCache;

    /**
     * 同步推送结果
     */
    private Map<String, Object> result;

    public AttPushAndValidResp() {
        this.success = false;
    }

    public AttPushAndValidResp(String errMsg) {
        this.success = false;
        this.errMsg = errMsg;
    }

    public AttPushAndValidResp(Long taskId) {
        this.success = true;
        this.taskId = taskId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setAttfileErrorIdSet(Set<String> attfileErrorIdSet) {
        this.attfileErrorIdSet = attfileErrorIdSet;
    }

    public List<Object> getAllAttfileBid() {
        return allAttfileBid;
    }

    public void setAllAttfileBid(List<Object> allAttfileBid) {
        this.allAttfileBid = allAttfileBid;
    }

    public Map<String, String> getFormCache() {
        return formCache;
    }

    public void setFormCache(Map<String, String> formCache) {
        this.formCache = formCache;
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }

}
