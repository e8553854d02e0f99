/* Stand-in for the task framework's sub-task states (plain stand-in: an enum with stored codes). */
package kd.wtc.wtbs.business.task.common;

/**
 * States of a sub-task, stored as {@link #getCode()} in the sub-task row's {@code status}.
 * WAITING and RUNNING may move on; FINISHED, TERMINATED and FAILED are terminal.
 */
public enum WTCSubTaskStatus {

    WAITING("waiting", false),
    RUNNING("running", false),
    FINISHED("finished", true),
    TERMINATED("terminated", true),
    FAILED("failed", true);

    private final String code;

    private final boolean terminal;

    WTCSubTaskStatus(String code, boolean terminal) {
        this.code = code;
        this.terminal = terminal;
    }

    public String getCode() {
        return code;
    }

    public boolean isTerminal() {
        return terminal;
    }

    /** The state with that code, or null. */
    public static WTCSubTaskStatus fromCode(String code) {
        for (WTCSubTaskStatus s : values()) {
            if (s.code.equals(code)) {
                return s;
            }
        }
        return null;
    }
}
