/* Stand-in for the platform's closed-callback event (plain stand-in: source, action id, return data). */
package kd.bos.form.events;

/**
 * Tells a plugin that a form it opened (or a job form) closed: the callback's action id and what
 * the closed form returned.
 */
public class ClosedCallBackEvent {

    private final Object source;

    private final String actionId;

    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        this.source = source;
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public Object getSource() {
        return source;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
