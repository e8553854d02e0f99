/* Stand-in for the companion library's date interval (working replacement). */
package kd.wtc.wtbs.common.model;

import java.util.Date;

import kd.bos.orm.query.QFilter;

/**
 * A closed date interval [start, end].
 */
public class DateRange {

    private final Date start;

    private final Date end;

    private DateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public static DateRange range(Date start, Date end) {
        return new DateRange(start, end);
    }

    /**
     * Filter for records whose interval [startField, endField] intersects this range, both ends
     * closed: {@code startField <= end AND endField >= start}. A null bound of the range leaves
     * that side open; with both null every row matches.
     */
    public QFilter getFilterIntersectionLCRC(String startField, String endField) {
        QFilter filter = null;
        if (end != null) {
            filter = new QFilter(startField, "<=", end);
        }
        if (start != null) {
            QFilter startFilter = new QFilter(endField, ">=", start);
            filter = filter == null ? startFilter : filter.and(startFilter);
        }
        return filter == null ? new QFilter("1", "=", 1) : filter;
    }
}
