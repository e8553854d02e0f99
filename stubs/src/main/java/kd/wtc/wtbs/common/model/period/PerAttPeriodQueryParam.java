/* Stand-in for the companion library's per-person attendance period query parameters (working replacement). */
package kd.wtc.wtbs.common.model.period;

import java.util.Date;
import java.util.Set;

/**
 * Restrictions of a per-person period query (entity wtp_perattperiod): the files' boids plus
 * either period entry ids or a date range. A null restriction is not applied.
 */
public class PerAttPeriodQueryParam {

    /** attfileboid in (...). */
    private Set<Long> attFileBoIdSet;

    /** attperiodentry in (...). */
    private Set<Long> periodIdSet;

    /** Periods whose [perattbegindate, perattenddate] overlaps [startDate, endDate]. */
    private Date startDate;

    private Date endDate;

    public Set<Long> getAttFileBoIdSet() {
        return attFileBoIdSet;
    }

    public void setAttFileBoIdSet(Set<Long> attFileBoIdSet) {
        this.attFileBoIdSet = attFileBoIdSet;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public void setPeriodIdSet(Set<Long> periodIdSet) {
        this.periodIdSet = periodIdSet;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
