/* Stand-in for the companion library's attendance-file query parameters (working replacement). */
package kd.wtc.wtbs.common.model.attfile;

import java.util.Date;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;

/**
 * Restrictions of an attendance-file query (entity wtp_attfilebase). A null restriction is not
 * applied. Defaults: current version only, attendance status {@link AttStatusEnum#ATT_NORMAL},
 * permission check on, custom org permission check off, no usable-status restriction, no
 * history-status set (the service's default), properties {@link #DEFAULT_PROPERTIES}.
 */
public class AttFileQueryParam {

    /** The usual select list of file rows; callers append {@code ,org} and {@code ,usablestatus}. */
    public static String usuallyProperties = "id,boid,number,name,empnumber,employee,bsed,bsled,enddate,"
            + "atttag,affiliateadminorg,adminorg,empposorgrel";

    /** The select list used when none is set. */
    public static final String DEFAULT_PROPERTIES = usuallyProperties + ",org,usablestatus";

    /** boid in (...). */
    private Set<Long> setBoIds;

    /** boid not in (...); empty means no exclusion. */
    private Set<Long> boDelSetIds;

    /** affiliateadminorg in (...). */
    private Set<Long> affiliateAdminOrgSetIds;

    /** org in (...). */
    private Set<Long> orgSetIds;

    /** Versions whose validity [bsed, bsled] overlaps [startDate, endDate]. */
    private Date startDate;

    private Date endDate;

    /** atttag.attendstatus = code; null = ignored. */
    private AttStatusEnum attStatus = AttStatusEnum.ATT_NORMAL;

    /** TRUE = current version only; FALSE = every matching version. */
    private Boolean beCurrent;

    /** FALSE = no permission filter in queryAttFiles. */
    private Boolean authCheck = Boolean.TRUE;

    /** TRUE = org permission filter of the custom-auth query. */
    private Boolean orgAuthCheck = Boolean.FALSE;

    /** usablestatus in (...); null = no restriction. */
    private Set<String> usableStatus;

    /** The select list of returned rows. */
    private String properties = DEFAULT_PROPERTIES;

    /** An extra filter ANDed onto the query. */
    private QFilter qFilter;

    /** Data statuses (datastatus) to include; null = the service's default. */
    private Set<String> hisStatus;

    /** Current version only. */
    public AttFileQueryParam() {
        this(true);
    }

    /**
     * @param beCurrent the initial "current version only" flag
     */
    public AttFileQueryParam(boolean beCurrent) {
        this.beCurrent = beCurrent;
    }

    public Set<Long> getSetBoIds() {
        return setBoIds;
    }

    public void setSetBoIds(Set<Long> setBoIds) {
        this.setBoIds = setBoIds;
    }

    public Set<Long> getBoDelSetIds() {
        return boDelSetIds;
    }

    public void setBoDelSetIds(Set<Long> boDelSetIds) {
        this.boDelSetIds = boDelSetIds;
    }

    public Set<Long> getAffiliateAdminOrgSetIds() {
        return affiliateAdminOrgSetIds;
    }

    public void setAffiliateAdminOrgSetIds(Set<Long> affiliateAdminOrgSetIds) {
        this.affiliateAdminOrgSetIds = affiliateAdminOrgSetIds;
    }

    public Set<Long> getOrgSetIds() {
        return orgSetIds;
    }

    public void setOrgSetIds(Set<Long> orgSetIds) {
        this.orgSetIds = orgSetIds;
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

    public AttStatusEnum getAttStatus() {
        return attStatus;
    }

    public void setAttStatus(AttStatusEnum attStatus) {
        this.attStatus = attStatus;
    }

    public Boolean getBeCurrent() {
        return beCurrent;
    }

    public void setBeCurrent(Boolean beCurrent) {
        this.beCurrent = beCurrent;
    }

    public Boolean getAuthCheck() {
        return authCheck;
    }

    public void setAuthCheck(Boolean authCheck) {
        this.authCheck = authCheck;
    }

    public Boolean getOrgAuthCheck() {
        return orgAuthCheck;
    }

    public void setOrgAuthCheck(Boolean orgAuthCheck) {
        this.orgAuthCheck = orgAuthCheck;
    }

    /** The app of the custom-auth permission rule; not kept by the stand-in. */
    public void setAppId(String appId) {
    }

    /** The form of the custom-auth permission rule; not kept by the stand-in. */
    public void setFormId(String formId) {
    }

    /** The permission field of the custom-auth rule; not kept by the stand-in. */
    public void setPermField(String permField) {
    }

    public Set<String> getUsableStatus() {
        return usableStatus;
    }

    public void setUsableStatus(Set<String> usableStatus) {
        this.usableStatus = usableStatus;
    }

    public String getProperties() {
        return properties;
    }

    /** A null or blank list restores {@link #DEFAULT_PROPERTIES}. */
    public void setProperties(String properties) {
        this.properties = properties == null || properties.trim().isEmpty() ? DEFAULT_PROPERTIES : properties;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public Set<String> getHisStatus() {
        return hisStatus;
    }

    public void setHisStatus(Set<String> hisStatus) {
        this.hisStatus = hisStatus;
    }
}
