/* Stand-in for the companion library's date helpers (working replacement). */
package kd.wtc.wtbs.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic and formatting in the JVM's default time zone. A null date in gives null out.
 */
public final class WTCDateUtils {

    /** Patterns tried by {@link #str2Date(String, String)} when no pattern is given. */
    private static final String[] DEFAULT_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};

    private WTCDateUtils() {
    }

    /** The earlier date; a null argument is ignored. */
    public static Date getMinDate(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.after(b) ? b : a;
    }

    /** The later date; a null argument is ignored. */
    public static Date getMaxDate(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.before(b) ? b : a;
    }

    /** The date moved by whole calendar days. */
    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /** As {@link Calendar#add(int, int)}. */
    public static Date add(Date date, int calendarField, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    /** 00:00:00.000 of the date's day. */
    public static Date getDayBegin(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Midnight of the date's day (same as {@link #getDayBegin(Date)}). */
    public static Date getZeroDate(Date date) {
        return getDayBegin(date);
    }

    /** The date formatted with the pattern ({@code yyyy-MM-dd HH:mm:ss} when null); null gives null. */
    public static String date2Str(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern == null ? DEFAULT_PATTERNS[0] : pattern).format(date);
    }

    /**
     * Parses the whole text with the pattern. With a null pattern, runs of whitespace are
     * collapsed to one space and {@code yyyy-MM-dd HH:mm:ss} then {@code yyyy-MM-dd HH:mm} are
     * tried. Gives null for null or unparseable text.
     */
    public static Date str2Date(String text, String pattern) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (pattern != null) {
            return parse(trimmed, pattern);
        }
        String normalised = trimmed.replaceAll("\\s+", " ");
        for (String candidate : DEFAULT_PATTERNS) {
            Date date = parse(normalised, candidate);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    private static Date parse(String text, String pattern) {
        if (text.isEmpty()) {
            return null;
        }
        SimpleDateFormat format;
        try {
            format = new SimpleDateFormat(pattern);
        } catch (IllegalArgumentException e) {
            return null;
        }
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            return null;
        }
        return date;
    }
}
