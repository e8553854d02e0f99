/* Stand-in for the task framework's task source (plain stand-in: an enum). */
package kd.wtc.wtbs.business.task.common;

/**
 * Where a task request comes from. The code is read as a public field.
 */
public enum WTCSource {

    /** Started by a user (form or API). */
    MANUAL("manual");

    public final String code;

    WTCSource(String code) {
        this.code = code;
    }
}
