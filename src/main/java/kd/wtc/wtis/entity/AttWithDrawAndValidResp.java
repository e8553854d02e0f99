/*
 * Answer of the withdraw checks. A response built from a message and a message type ("0" success
 * notice, "1" error, "2" tip) is never a success, so callers show the message and dispatch
 * nothing. A response built from the task id is the success form; it carries the files to
 * withdraw and the mutable parameter map of the withdraw job.
 */
package kd.wtc.wtis.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 考勤撤回校验结果
 */
public class AttWithDrawAndValidResp implements Serializable {

    private static final long serialVersionUID = -6972310542818937320L;

    private final boolean success;

    private String errMsg;

    /**
     * 消息类型：0 成功提示，1 错误，2 提示
     */
    private String errMsgType;

    private Long taskId;

    /**
     * 撤回的考勤档案boid
     */
    private List<Long> succAttFileIdList;

    /**
     * 撤回任务参数
     */
    private Map<String, Object> dispatchParams;

    public AttWithDrawAndValidResp() {
        this.success = false;
    }

    public AttWithDrawAndValidResp(String errMsg, String errMsgType) {
        this.success = false;
        this.errMsg = errMsg;
        this.errMsgType = errMsgType;
    }

    public AttWithDrawAndValidResp(Long taskId) {
        this.success = true;
        this.taskId = taskId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getErrMsgType() {
        return errMsgType;
    }

    public void setSuccAttFileIdList(List<Long> succAttFileIdList) {
        this.succAttFileIdList = succAttFileIdList;
    }

    public Map<String, Object> getDispatchParams() {
        return dispatchParams;
    }

    public void setDispatchParams(Map<String, Object> dispatchParams) {
        this.dispatchParams = dispatchParams;
    }

}
