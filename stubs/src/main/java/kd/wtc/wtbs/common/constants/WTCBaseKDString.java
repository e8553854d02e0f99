/* Stand-in for the companion library's shared message texts (plain stand-in: fixed texts). */
package kd.wtc.wtbs.common.constants;

public final class WTCBaseKDString {

    private WTCBaseKDString() {
    }

    /**
     * The message of a failed task dispatch.
     */
    public static String dispatchError() {
        return "任务调度失败，请稍后重试。";
    }
}
