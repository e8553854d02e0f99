/* Stand-in for the companion library's attendance-file schedule query parameters (working replacement). */
package kd.wtc.wtbs.common.model.attfile;

import kd.bos.orm.query.QFilter;

/**
 * Restriction on schedule rows (entity wtp_attfileschedule): an extra filter.
 */
public class AttFileScheduleQueryParam {

    private QFilter qFilter;

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
