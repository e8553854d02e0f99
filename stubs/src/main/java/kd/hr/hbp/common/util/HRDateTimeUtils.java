/* Stand-in for the HR date-time utilities (working replacement). */
package kd.hr.hbp.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date-time helpers.
 */
public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    /** The current date-time. */
    public static Date getNowDateTime() {
        return new Date();
    }

    /** The date plus the given minutes (negative goes back); null stays null. */
    public static Date addMinute(Date date, int minutes) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }
}
