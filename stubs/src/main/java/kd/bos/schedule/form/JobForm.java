/* Stand-in for the platform's job form (plain stand-in: runs the job, then calls the close callback). */
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Runs a job behind a (not drawn) progress form. When the job ends the form closes: the close
 * callback's plugin gets a {@link ClosedCallBackEvent} whose return data is
 * {@code {"taskinfo": <TaskInfo JSON with id, taskEnd and data>}}.
 */
public final class JobForm {

    /** Key of the TaskInfo JSON in the close callback's return data. */
    public static final String TASKINFO = "taskinfo";

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        TaskInfo taskInfo = ScheduleServiceHelper.getTaskInfo(taskId);
        CloseCallBack closeCallBack = jobFormInfo.getCloseCallBack();
        if (closeCallBack == null || closeCallBack.getPlugin() == null) {
            return;
        }
        Map<String, Object> returnData = new HashMap<>(2);
        returnData.put(TASKINFO, JSON.toJSONString(taskInfo));
        closeCallBack.getPlugin().closedCallBack(
                new ClosedCallBackEvent(closeCallBack.getPlugin(), closeCallBack.getActionId(), returnData));
    }
}
