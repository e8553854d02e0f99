/*
 * Carries the outcome of a task dispatch: a success flag, a task id, and an error code and
 * message. The constructor chosen fixes the status. The no-argument and Long constructors mean
 * success. The GenTaskErrorCode constructor and the String constructor mean failure.
 */
package kd.wtc.wtis.business.timingtask.gen;

import java.io.Serializable;

import kd.sdk.wtc.wtbs.business.task.DispatchTaskResp;

public class GenTaskRespImpl implements DispatchTaskResp, Serializable {
    private static final long serialVersionUID = -2595096439121348119L;

    private boolean status;

    private String errorCode;

    private String errorMsg;

    /**
     * Stays 0 unless the Long constructor is used.
     */
    private long taskId = 0L;

    public GenTaskRespImpl() {
        this.status = true;
    }

    public GenTaskRespImpl(Long taskId) {
        this.status = true;
        // Auto-unboxing means a null taskId throws NullPointerException here.
        this.taskId = taskId;
    }

    public GenTaskRespImpl(GenTaskErrorCode errorCode) {
        this.status = false;
        this.errorCode = errorCode.getCode();
        this.errorMsg = errorCode.getDesc();
    }

    /**
     * Message-only failure: errorCode stays null, unlike the GenTaskErrorCode constructor, which
     * sets both fields.
     */
    public GenTaskRespImpl(String errorMsg) {
        this.errorMsg = errorMsg;
        this.status = false;
    }

    @Override
    public boolean isSuccess() {
        return status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Long getTaskId() {
        return taskId;
    }

    @Override
    public String toString() {
        return "TieTaskRespImpl{" +
                "status=" + status +
                ", errorCode='" + errorCode + '\'' +
                ", errorMsg='" + errorMsg + '\'' +
                ", taskId=" + taskId +
                '}';
    }
}
