/* Stand-in for the companion library's periods and settle states of one attendance file (working replacement: value holder). */
package kd.wtc.wtbs.common.model.period;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.wtc.wtbs.common.model.wtteinfo.AttStateInfo;

/**
 * The per-person periods (with their settle states) of one attendance file, and the date up to
 * which the file's data is stored.
 */
public class PerAttPeriodAndStateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long attFileBoID;

    private Date storageTo;

    private List<AttStateInfo> attStateInfoList = new ArrayList<>();

    public PerAttPeriodAndStateInfo() {
    }

    public Long getAttFileBoID() {
        return attFileBoID;
    }

    public void setAttFileBoID(Long attFileBoID) {
        this.attFileBoID = attFileBoID;
    }

    public Date getStorageTo() {
        return storageTo;
    }

    public void setStorageTo(Date storageTo) {
        this.storageTo = storageTo;
    }

    /** Never null. */
    public List<AttStateInfo> getAttStateInfoList() {
        return attStateInfoList;
    }

    public void setAttStateInfoList(List<AttStateInfo> attStateInfoList) {
        this.attStateInfoList = attStateInfoList == null ? new ArrayList<>() : attStateInfoList;
    }

    @Override
    public String toString() {
        return "PerAttPeriodAndStateInfo{attFileBoID=" + attFileBoID + ", storageTo=" + storageTo
                + ", attStateInfoList=" + attStateInfoList + '}';
    }
}
