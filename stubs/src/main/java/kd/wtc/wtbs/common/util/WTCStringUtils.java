/* Stand-in for the companion library's null-safe string helpers (working replacement). */
package kd.wtc.wtbs.common.util;

import java.util.ArrayList;
import java.util.List;

public final class WTCStringUtils {

    private WTCStringUtils() {
    }

    /** Null or empty. */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** Null-safe equality; two nulls are equal. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Splits on any of the separator characters, dropping empty tokens; null gives null and a
     * null or empty separator splits on whitespace.
     */
    public static String[] split(String str, String separatorChars) {
        if (str == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            boolean separator = isEmpty(separatorChars) ? Character.isWhitespace(c) : separatorChars.indexOf(c) >= 0;
            if (separator) {
                if (current.length() > 0) {
                    parts.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            parts.add(current.toString());
        }
        return parts.toArray(new String[0]);
    }

    /**
     * Joins the elements' texts with the separator (null elements as empty text); a null
     * collection gives null.
     */
    public static String join(Iterable<?> elements, String separator) {
        if (elements == null) {
            return null;
        }
        String sep = separator == null ? "" : separator;
        StringBuilder joined = new StringBuilder();
        boolean first = true;
        for (Object element : elements) {
            if (!first) {
                joined.append(sep);
            }
            first = false;
            if (element != null) {
                joined.append(element);
            }
        }
        return joined.toString();
    }

    /** {@code "a,b,c"}; null parts are left out. */
    public static String joinOnComma(String... parts) {
        if (parts == null) {
            return "";
        }
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(part);
        }
        return joined.toString();
    }
}
