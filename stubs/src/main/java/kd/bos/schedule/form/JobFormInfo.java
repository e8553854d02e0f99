/* Stand-in for the platform's job-form description (plain stand-in: a bean around a JobInfo). */
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/**
 * A job run behind a progress form, with the callback to call when that form closes.
 */
public class JobFormInfo {

    private final JobInfo jobInfo;

    private CloseCallBack closeCallBack;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    /** Not kept by the stand-in. */
    public void setClickClassName(String clickClassName) {
    }

    /** Not kept by the stand-in. */
    public void setCanBackground(boolean canBackground) {
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** Not kept by the stand-in. */
    public void setTimeout(int timeout) {
    }
}
