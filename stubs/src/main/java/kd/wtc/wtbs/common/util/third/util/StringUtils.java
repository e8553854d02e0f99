/* Stand-in for the companion library's bundled null-safe string checks (working replacement). */
package kd.wtc.wtbs.common.util.third.util;

public final class StringUtils {

    private StringUtils() {
    }

    /** Null or empty. */
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /** Not null, not empty and not only whitespace. */
    public static boolean isNotBlank(CharSequence cs) {
        if (cs == null) {
            return false;
        }
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Null-safe equality of the texts; two nulls are equal. */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.toString().contentEquals(b);
    }

    /** Whether seq contains search; false when either is null. */
    public static boolean contains(CharSequence seq, CharSequence search) {
        if (seq == null || search == null) {
            return false;
        }
        return seq.toString().contains(search);
    }
}
