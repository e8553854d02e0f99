/* Stand-in for the SDK's "withdraw task finished" extension point (plain stand-in: interface only). */
package kd.sdk.wtc.wtis.business.task;

/**
 * Extension called once an attendance-data withdraw task has finished.
 */
public interface AttDataWithdrawTaskFinishedExtPlugin {

    void afterTaskFinished(AttDataWithdrawTaskFinishedEventArgs args);
}
