/* Stand-in for the platform's scheduled task base class (plain stand-in: records progress and custom data). */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Base of a task the scheduler runs. Progress and the published custom data are kept on the task
 * object, where the scheduler reads them when the task ends.
 */
public abstract class AbstractTask {

    private volatile int progress;

    private volatile Map<String, Object> customData;

    protected AbstractTask() {
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /**
     * Reports progress (0..100) with a description (not kept by the stand-in); a non-null map is
     * kept as the custom data.
     */
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        this.progress = progress;
        if (customData != null) {
            this.customData = customData;
        }
    }

    /** Publishes the task's result data. */
    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    /** The last published custom data, or null. */
    public Map<String, Object> getCustomData() {
        return customData;
    }

    public int getProgress() {
        return progress;
    }
}
