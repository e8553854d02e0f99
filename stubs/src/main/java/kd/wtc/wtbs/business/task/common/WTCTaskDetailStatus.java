/* Stand-in for the task framework's task-detail states (plain stand-in: an enum with stored codes). */
package kd.wtc.wtbs.business.task.common;

/**
 * State of one task detail, stored as {@link #getCode()} in {@code taskdetailstate}.
 */
public enum WTCTaskDetailStatus {

    /** Created, not run yet. */
    WAITING("waiting"),
    SUCCESS("success"),
    FAIL("fail"),
    /** Run but not accounted (no result, skipped or terminated). */
    NOT_ACCOUNT("notaccount");

    private final String code;

    WTCTaskDetailStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
