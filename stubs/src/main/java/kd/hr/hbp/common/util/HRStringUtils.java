/* Stand-in for the HR string utilities (working replacement). */
package kd.hr.hbp.common.util;

/**
 * Null-safe string helpers.
 */
public final class HRStringUtils {

    private HRStringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** Equal texts, two nulls included. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Equal texts ignoring case, two nulls included. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
