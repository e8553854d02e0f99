/* Stand-in for the task framework's progress-form description (plain stand-in: a bean). */
package kd.wtc.wtbs.business.formtask;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;

/**
 * A task run behind a progress form: the request, the sub-task dispatch requests once sharded,
 * and the form's caption, buttons, click handler and close callback.
 */
public class WTCTaskForm {

    private String caption;

    private CloseCallBack closeCallBack;

    private boolean canBackground;

    private boolean canStop;

    private WTCTaskRequestStd taskRequest;

    private String clickClassName;

    private List<WTCTaskDispatchRequest> subTaskDispatchRequestList;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isCanBackground() {
        return canBackground;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public WTCTaskRequestStd getTaskRequest() {
        return taskRequest;
    }

    public void setTaskRequest(WTCTaskRequestStd taskRequest) {
        this.taskRequest = taskRequest;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    /** The sub-task dispatch requests, or null when the task was not sharded yet. */
    public List<WTCTaskDispatchRequest> getSubTaskDispatchRequestList() {
        return subTaskDispatchRequestList;
    }

    public void setSubTaskDispatchRequestList(List<WTCTaskDispatchRequest> subTaskDispatchRequestList) {
        this.subTaskDispatchRequestList = subTaskDispatchRequestList;
    }

    @Override
    public String toString() {
        return "WTCTaskForm[caption=" + caption + ", canBackground=" + canBackground + ", canStop=" + canStop
                + ", clickClassName=" + clickClassName + ", closeCallBack="
                + (closeCallBack == null ? null : closeCallBack.getActionId()) + ", taskRequest=" + taskRequest
                + ", subTasks=" + (subTaskDispatchRequestList == null ? 0 : subTaskDispatchRequestList.size()) + "]";
    }
}
