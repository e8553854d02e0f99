/* Stand-in for the SDK's attendance-data generation request (working replacement: value holder). */
package kd.sdk.wtc.wtis.business.task;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Request to generate attendance data: the files (or admin orgs) to cover, the files to leave out,
 * the attendance period, the generation rule, the org and free extension parameters.
 */
public class AttSumTaskReq implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> attFileBoIds;

    private List<Long> adminOrgIds;

    private List<Long> extantFileBoIds;

    /** Attendance period entry id (wtp_attperiodentry). */
    private Long attPeriodId;

    private Long genRuleId;

    private Long org;

    private Map<String, Object> extParams;

    public List<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public void setAttFileBoIds(List<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    public List<Long> getAdminOrgIds() {
        return adminOrgIds;
    }

    public void setAdminOrgIds(List<Long> adminOrgIds) {
        this.adminOrgIds = adminOrgIds;
    }

    public List<Long> getExtantFileBoIds() {
        return extantFileBoIds;
    }

    public void setExtantFileBoIds(List<Long> extantFileBoIds) {
        this.extantFileBoIds = extantFileBoIds;
    }

    public Long getAttPeriodId() {
        return attPeriodId;
    }

    public void setAttPeriodId(Long attPeriodId) {
        this.attPeriodId = attPeriodId;
    }

    public Long getGenRuleId() {
        return genRuleId;
    }

    public void setGenRuleId(Long genRuleId) {
        this.genRuleId = genRuleId;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Map<String, Object> getExtParams() {
        return extParams;
    }

    public void setExtParams(Map<String, Object> extParams) {
        this.extParams = extParams;
    }
}
