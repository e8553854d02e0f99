/* Stand-in for the companion library's settle state of one per-person period (working replacement: value holder). */
package kd.wtc.wtbs.common.model.wtteinfo;

import java.io.Serializable;
import java.util.Date;

import kd.wtc.wtbs.common.model.period.PerAttPeriod;

/**
 * The settle state (a wtte_settleinfo row) of one per-person period.
 */
public class AttStateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Id of the wtte_settleinfo row. */
    private Long id;

    private PerAttPeriod perAttPeriod;

    /** Seal time (wtte_settleinfo.storagedate); null = not sealed. */
    private Date storageTime;

    public AttStateInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PerAttPeriod getPerAttPeriod() {
        return perAttPeriod;
    }

    public void setPerAttPeriod(PerAttPeriod perAttPeriod) {
        this.perAttPeriod = perAttPeriod;
    }

    public Date getStorageTime() {
        return storageTime;
    }

    public void setStorageTime(Date storageTime) {
        this.storageTime = storageTime;
    }

    @Override
    public String toString() {
        return "AttStateInfo{id=" + id + ", perAttPeriod=" + perAttPeriod + ", storageTime=" + storageTime + '}';
    }
}
