/* Stand-in for the platform's form plugin interface (plain stand-in). */
package kd.bos.form.plugin;

import kd.bos.form.events.ClosedCallBackEvent;

/**
 * A form plugin; the host calls {@link #closedCallBack} when a form opened with a close callback
 * naming this plugin closes.
 */
public interface IFormPlugin {

    default void closedCallBack(ClosedCallBackEvent event) {
    }
}
