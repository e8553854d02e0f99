/* Stand-in for the companion library's sign-card record sent to the sign-card import (working replacement: value holder). */
package kd.wtc.wtbs.common.model.sign;

import java.io.Serializable;
import java.util.Date;

/**
 * One punch record for the sign-card import service.
 */
public class SignCardDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Id of the punch-card record (wtis_punchcarddata.id). */
    private long id;

    private long employeeId;

    /** Business id of the matched attendance file. */
    private long attFileBoId;

    /** Version id of the matched attendance file. */
    private long attFileId;

    private long orgId;

    /** Sign source (wtbd_signsource id). */
    private long source;

    /** Punch device (wtpm_punchcardequip id). */
    private long deviceId;

    private String accessTag;

    private long timeZoneId;

    /** Device time difference in hours. */
    private int timeDiff;

    /** Punch time in device time. */
    private Date signDateTime;

    /** Attendance card, when it matched the file's card schedule. */
    private String attCard;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }

    public long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(long attFileId) {
        this.attFileId = attFileId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getSource() {
        return source;
    }

    public void setSource(long source) {
        this.source = source;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public String getAccessTag() {
        return accessTag;
    }

    public void setAccessTag(String accessTag) {
        this.accessTag = accessTag;
    }

    /** Not kept by the stand-in. */
    public void setPresetBiz1(String presetBiz1) {
    }

    /** Not kept by the stand-in. */
    public void setPresetBiz2(String presetBiz2) {
    }

    public long getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public int getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(int timeDiff) {
        this.timeDiff = timeDiff;
    }

    public Date getSignDateTime() {
        return signDateTime;
    }

    public void setSignDateTime(Date signDateTime) {
        this.signDateTime = signDateTime;
    }

    public String getAttCard() {
        return attCard;
    }

    public void setAttCard(String attCard) {
        this.attCard = attCard;
    }

    @Override
    public String toString() {
        return "SignCardDTO{id=" + id + ", employeeId=" + employeeId + ", attFileBoId=" + attFileBoId + ", attFileId="
                + attFileId + ", orgId=" + orgId + ", source=" + source + ", deviceId=" + deviceId + ", timeZoneId="
                + timeZoneId + ", timeDiff=" + timeDiff + ", signDateTime=" + signDateTime + ", attCard=" + attCard + '}';
    }
}
