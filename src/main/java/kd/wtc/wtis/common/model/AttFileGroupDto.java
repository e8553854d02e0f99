/*
 * The generation result of one attendance file: the file's business id, a status and message, and
 * the data rows built for it. A group counts as successful until a failure (status 2) is set with
 * its message; status 1 is what the data rows store as their generation status.
 */
package kd.wtc.wtis.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * 考勤档案分组结果
 */
public class AttFileGroupDto implements Serializable {

    private static final long serialVersionUID = -4125036981852231075L;

    /**
     * 失败状态
     */
    private static final int STATUS_FAIL = 2;

    /**
     * 考勤档案boid
     */
    private Long attfileid;

    /**
     * 状态：1 成功，2 失败（视为未执行）
     */
    private int status = 1;

    /**
     * 失败原因
     */
    private String msg;

    /**
     * 生成的明细数据，失败时为空
     */
    private List<AttDetailsDto> attDetails;

    public Long getAttfileid() {
        return attfileid;
    }

    public void setAttfileid(Long attfileid) {
        this.attfileid = attfileid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * 同时设置消息和状态
     */
    public void setMsgWithStatus(String msg, int status) {
        this.msg = msg;
        this.status = status;
    }

    /**
     * 未被置为失败即为成功
     */
    public boolean isSuccess() {
        return status != STATUS_FAIL;
    }

    public List<AttDetailsDto> getAttDetails() {
        return attDetails;
    }

    public void setAttDetails(List<AttDetailsDto> attDetails) {
        this.attDetails = attDetails;
    }

}
