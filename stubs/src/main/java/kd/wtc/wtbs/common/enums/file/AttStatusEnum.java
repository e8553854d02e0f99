/* Stand-in for the companion library's attendance status of a file (plain stand-in). */
package kd.wtc.wtbs.common.enums.file;

/**
 * Attendance status of a file version; {@link #getCode()} equals the stored
 * {@code wtp_atttag.attendstatus} value.
 */
public enum AttStatusEnum {
    /** Normal attendance. */
    ATT_NORMAL("1"),
    /** Attendance stopped. */
    ATT_STOP("2");

    private final String code;

    AttStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
