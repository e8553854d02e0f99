/*
 * Error codes of a timed generation task request, each with a localized description: an
 * unexpected error, a missing attendance period, a missing generation rule, and no attendance
 * file to generate for.
 */
package kd.wtc.wtis.business.timingtask.gen;

import kd.bos.dataentity.resource.ResManager;

/**
 * 定时生成任务错误码
 */
public enum GenTaskErrorCode {

    /**
     * 系统异常
     */
    ERROR_CODE_000("000", "生成任务执行异常，请稍后重试。", "GenTaskErrorCode_0"),

    /**
     * 考勤期间不存在
     */
    ERROR_CODE_001("001", "考勤期间不存在。", "GenTaskErrorCode_1"),

    /**
     * 生成规则不存在
     */
    ERROR_CODE_002("002", "集成规则不存在。", "GenTaskErrorCode_2"),

    /**
     * 没有要生成的考勤档案
     */
    ERROR_CODE_003("003", "没有需要生成数据的考勤档案。", "GenTaskErrorCode_3");

    private final String code;

    private final String desc;

    private final String resKey;

    GenTaskErrorCode(String code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "wtc-wtis-business", new Object[0]);
    }

}
