/* Stand-in for the platform's closed-callback event (plain stand-in: action id, return data). */
package kd.bos.form.events;

/**
 * Tells a plugin that a form it opened (or a job form) closed: the callback's action id and what
 * the closed form returned.
 */
public class ClosedCallBackEvent {

    private final String actionId;

    private final Object returnData;

    /**
     * @param source     the plugin the event is raised for (not kept by the stand-in)
     * @param actionId   the callback's action id
     * @param returnData what the closed form returned
     */
    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
