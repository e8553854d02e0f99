/* Stand-in for the task framework's business status signs (plain stand-in: an enum). */
package kd.wtc.wtbs.business.task.common;

/**
 * Business outcome of a task; the signs are the values stored in status fields such as
 * {@code integratebusstatus} and {@code genstatus}.
 */
public enum WTCTaskBusinessStatusEnum {

    UNEXECUTED("unexecuted"),
    RUNNING("running"),
    SUCCESS("success"),
    FAILED("failed"),
    HALF("halfsuccess");

    private final String sign;

    WTCTaskBusinessStatusEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
