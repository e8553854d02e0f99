/* Stand-in for the platform's close callback (plain stand-in: the plugin and action id to call back). */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * When the form opened with this callback closes, the plugin gets a
 * {@link kd.bos.form.events.ClosedCallBackEvent} carrying this action id.
 */
public class CloseCallBack {

    private final IFormPlugin plugin;

    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
