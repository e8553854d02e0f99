/* Stand-in for the companion library's attendance-file schedule kinds (plain stand-in). */
package kd.wtc.wtbs.common.enums;

/**
 * The kind of schedule attached to an attendance file; only the attendance-card schedule is used.
 */
public enum AttFileScheduleConfig {
    /** Attendance-card schedule (entity wtp_attfileschedule, field card). */
    CARD
}
