/*
 * One row of attendance, leave (quota) or accumulation data of one attendance file and one item,
 * as the data services read it and the generation writes it into the data table. Besides the plain
 * properties it answers whether the row is sealed (it carries a seal time), the grouping keys used
 * when rows are summed, and the actual accumulation range. Reference and number properties use
 * wrapper types because query rows may hand over nulls.
 */
package kd.wtc.wtis.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 考勤明细数据
 */
public class AttDetailsDto implements Serializable {

    /**
     * The serialVersionUID is fixed so that the Java serialization version check does not change
     * when the class is recompiled.
     */
    private static final long serialVersionUID = 2865109346627180418L;

    /**
     * 员工id
     */
    private Long employeeId;

    /**
     * 考勤档案版本id
     */
    private Long attFileId;

    /**
     * 考勤档案boid
     */
    private Long attFileBoId;

    /**
     * 归属日期（汇总行为空）
     */
    private Date ownDate;

    /**
     * 考勤项目id
     */
    private Long attItemId;

    /**
     * Nothing in this class rounds the value. dataAccuracy and precisionTail only travel with it,
     * and the value may be null when a query row hands over none.
     */
    private BigDecimal value;

    /**
     * 小数位数
     */
    private Integer dataAccuracy;

    /**
     * 舍入方式
     */
    private String precisionTail;

    /**
     * The organisation and assignment references are wrappers because a query row may carry no
     * value for them. Each getter can therefore return null.
     */
    private Long departmentVid;

    private Long affiliateadminorgVid;

    private Long companyVid;

    private Long positionVid;

    private Long jobVid;

    private Long assignmentId;

    private Long empposorgrelId;

    /**
     * isprimary is a Boolean wrapper and may be null. A caller that unboxes it to a boolean
     * without checking for null would get a NullPointerException.
     */
    private Boolean isprimary;

    /**
     * 数据来源，AttDataTypeEnum 的编码
     */
    private String dataType;

    /**
     * 取数区间开始
     */
    private Date sumBeginDate;

    /**
     * 取数区间结束
     */
    private Date sumEndDate;

    /**
     * 人员考勤期间主键
     */
    private Long attPerAttPeriodPk;

    /**
     * 封存时间，为空表示未封存
     */
    private Date storageDate;

    /**
     * 结算信息id
     */
    private Long settleInfoId;

    /**
     * 累计开始日期
     */
    private Date accmtBeginDate;

    /**
     * 累计结束日期
     */
    private Date accmtEndDate;

    /**
     * 档案考勤状态
     */
    private String attendStatus;

    /**
     * 是否累计项数据
     */
    private boolean accmulation;

    /**
     * 是否停发数据
     */
    private boolean stopData;

    /**
     * 计薪标识：true 计薪，false 停止核算
     */
    private boolean account;

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public Date getOwnDate() {
        return ownDate;
    }

    public void setOwnDate(Date ownDate) {
        this.ownDate = ownDate;
    }

    public Long getAttItemId() {
        return attItemId;
    }

    public void setAttItemId(Long attItemId) {
        this.attItemId = attItemId;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public Integer getDataAccuracy() {
        return dataAccuracy;
    }

    public void setDataAccuracy(Integer dataAccuracy) {
        this.dataAccuracy = dataAccuracy;
    }

    public String getPrecisionTail() {
        return precisionTail;
    }

    public void setPrecisionTail(String precisionTail) {
        this.precisionTail = precisionTail;
    }

    public Long getDepartmentVid() {
        return departmentVid;
    }

    public void setDepartmentVid(Long departmentVid) {
        this.departmentVid = departmentVid;
    }

    public Long getAffiliateadminorgVid() {
        return affiliateadminorgVid;
    }

    public void setAffiliateadminorgVid(Long affiliateadminorgVid) {
        this.affiliateadminorgVid = affiliateadminorgVid;
    }

    public Long getCompanyVid() {
        return companyVid;
    }

    public void setCompanyVid(Long companyVid) {
        this.companyVid = companyVid;
    }

    public Long getPositionVid() {
        return positionVid;
    }

    public void setPositionVid(Long positionVid) {
        this.positionVid = positionVid;
    }

    public Long getJobVid() {
        return jobVid;
    }

    public void setJobVid(Long jobVid) {
        this.jobVid = jobVid;
    }

    public Long getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(Long assignmentId) {
        this.assignmentId = assignmentId;
    }

    public Long getEmpposorgrelId() {
        return empposorgrelId;
    }

    public void setEmpposorgrelId(Long empposorgrelId) {
        this.empposorgrelId = empposorgrelId;
    }

    public Boolean getIsprimary() {
        return isprimary;
    }

    public void setIsprimary(Boolean isprimary) {
        this.isprimary = isprimary;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Date getSumBeginDate() {
        return sumBeginDate;
    }

    public void setSumBeginDate(Date sumBeginDate) {
        this.sumBeginDate = sumBeginDate;
    }

    public Date getSumEndDate() {
        return sumEndDate;
    }

    public void setSumEndDate(Date sumEndDate) {
        this.sumEndDate = sumEndDate;
    }

    public Long getAttPerAttPeriodPk() {
        return attPerAttPeriodPk;
    }

    public void setAttPerAttPeriodPk(Long attPerAttPeriodPk) {
        this.attPerAttPeriodPk = attPerAttPeriodPk;
    }

    public Date getStorageDate() {
        return storageDate;
    }

    public void setStorageDate(Date storageDate) {
        this.storageDate = storageDate;
    }

    public Long getSettleInfoId() {
        return settleInfoId;
    }

    public void setSettleInfoId(Long settleInfoId) {
        this.settleInfoId = settleInfoId;
    }

    /**
     * The accumulation dates are read back only through fetchActualAccmtBeginDate and
     * fetchActualAccmtEndDate. Those methods fall back to the fetch range when a date is left
     * null.
     */
    public void setAccmtBeginDate(Date accmtBeginDate) {
        this.accmtBeginDate = accmtBeginDate;
    }

    public void setAccmtEndDate(Date accmtEndDate) {
        this.accmtEndDate = accmtEndDate;
    }

    public void setAttendStatus(String attendStatus) {
        this.attendStatus = attendStatus;
    }

    public boolean isAccmulation() {
        return accmulation;
    }

    /**
     * A null flag counts as false.
     */
    public void setAccmulation(Boolean accmulation) {
        // Boolean.TRUE.equals avoids unboxing the argument. A direct unboxing of null would throw
        // a NullPointerException.
        this.accmulation = Boolean.TRUE.equals(accmulation);
    }

    public boolean isStopData() {
        return stopData;
    }

    /**
     * stopData takes a primitive boolean, unlike setAccmulation, so no null can reach it.
     */
    public void setStopData(boolean stopData) {
        this.stopData = stopData;
    }

    /**
     * 是否已封存：带有封存时间的数据视为已打上封存标识
     */
    public boolean isStorage() {
        return storageDate != null;
    }

    /**
     * 设置计薪标识：数据日期不晚于存档截止日期时计薪，晚于时停止核算；任一日期为空时计薪。
     *
     * @param dataDate  数据日期（归属日期或取数区间结束）
     * @param storageTo 存档截止日期
     */
    public void setIsAccount(Date dataDate, Date storageTo) {
        // Date.after is strict, so a data date on the storage-to day itself counts: after is false
        // and account becomes true. A data date one day later makes after true and account false,
        // which means accounting stops.
        this.account = storageTo == null || dataDate == null || !dataDate.after(storageTo);
    }

    /**
     * 明细源合计值返回的分组 key：考勤档案版本id-考勤项目id-数据来源。第一段必须是考勤档案版本id。
     */
    public String attRecordGroupKey() {
        // The key is built by string concatenation. For example, attFileId 101, attItemId 7 and
        // dataType 1 give 101-7-1. A null part prints as the text null, so rows with a missing id
        // still share one key instead of failing.
        return attFileId + "-" + attItemId + "-" + dataType;
    }

    /**
     * 按期间汇总的分组 key：考勤档案版本id-考勤项目id-人员考勤期间主键-数据来源。
     */
    public String attPeriodSumGroupKey() {
        // Adding the person-period key keeps rows of the same file, item and source apart when
        // they belong to different person periods. For example, 101-7-55-1 and 101-7-56-1 are two
        // groups.
        return attFileId + "-" + attItemId + "-" + attPerAttPeriodPk + "-" + dataType;
    }

    /**
     * 实际累计开始日期，无累计开始日期时取取数区间开始。
     */
    public Date fetchActualAccmtBeginDate() {
        // When both accmtBeginDate and sumBeginDate are null, the result is null.
        return accmtBeginDate != null ? accmtBeginDate : sumBeginDate;
    }

    /**
     * 实际累计结束日期，无累计结束日期时取取数区间结束。
     */
    public Date fetchActualAccmtEndDate() {
        // This follows the same fallback as the begin date: sumEndDate is used when accmtEndDate
        // is null.
        return accmtEndDate != null ? accmtEndDate : sumEndDate;
    }

}
