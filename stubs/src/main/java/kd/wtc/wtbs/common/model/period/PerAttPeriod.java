/* Stand-in for the companion library's per-person attendance period (working replacement: value holder). */
package kd.wtc.wtbs.common.model.period;

import java.io.Serializable;
import java.util.Date;

/**
 * One per-person attendance period (a wtp_perattperiod row).
 */
public class PerAttPeriod implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Id of the wtp_perattperiod row. */
    private Long primaryId;

    /** Id of the attendance-file version valid in the period. */
    private Long fileId;

    /** Inclusive first day. */
    private Date perAttBeginDate;

    /** Inclusive last day. */
    private Date perAttEndDate;

    public PerAttPeriod() {
    }

    public Long getPrimaryId() {
        return primaryId;
    }

    public void setPrimaryId(Long primaryId) {
        this.primaryId = primaryId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public Date getPerAttBeginDate() {
        return perAttBeginDate;
    }

    public void setPerAttBeginDate(Date perAttBeginDate) {
        this.perAttBeginDate = perAttBeginDate;
    }

    public Date getPerAttEndDate() {
        return perAttEndDate;
    }

    public void setPerAttEndDate(Date perAttEndDate) {
        this.perAttEndDate = perAttEndDate;
    }

    @Override
    public String toString() {
        return "PerAttPeriod{primaryId=" + primaryId + ", fileId=" + fileId + ", perAttBeginDate=" + perAttBeginDate
                + ", perAttEndDate=" + perAttEndDate + '}';
    }
}
