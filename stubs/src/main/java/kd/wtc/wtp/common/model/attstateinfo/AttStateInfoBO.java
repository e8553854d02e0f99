/* Stand-in for the companion library's attendance state of one file (working replacement: value holder). */
package kd.wtc.wtp.common.model.attstateinfo;

import java.io.Serializable;
import java.util.Date;

/**
 * The attendance state of one attendance file (a wtp_attstateinfo row).
 */
public class AttStateInfoBO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Business id of the attendance file. */
    private Long fileBoid;

    /** Date up to which the file's data is stored. */
    private Date storageTo;

    public AttStateInfoBO() {
    }

    public Long getFileBoid() {
        return fileBoid;
    }

    public void setFileBoid(Long fileBoid) {
        this.fileBoid = fileBoid;
    }

    public Date getStorageTo() {
        return storageTo;
    }

    public void setStorageTo(Date storageTo) {
        this.storageTo = storageTo;
    }

    @Override
    public String toString() {
        return "AttStateInfoBO{fileBoid=" + fileBoid + ", storageTo=" + storageTo + '}';
    }
}
