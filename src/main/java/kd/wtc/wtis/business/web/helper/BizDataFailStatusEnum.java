/*
 * Reasons why a data row was withheld from the payroll push (field abnreason, also the codes of
 * withdrawexinfo). The texts are localized and end without a full stop (the export that joins
 * several reasons adds the locale's stop symbol); the stopped-file reason names the attendance period.
 * The static lookups never give null: a code that is not a constant here, such as a code sent back
 * by the payroll service, is returned as it is, and an empty code gives an empty text.
 */
package kd.wtc.wtis.business.web.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务数据异常原因
 */
public enum BizDataFailStatusEnum {

    /**
     * 考勤档案停发
     */
    FAILSTATUS_9000("9000", "考勤档案在考勤期间%s处于停发状态，数据不推送", "BizDataFailStatusEnum_0"),

    /**
     * 人员已有异常数据，整人不推送
     */
    FAILSTATUS_9001("9001", "该人员存在不推送的数据，整人不推送", "BizDataFailStatusEnum_1"),

    /**
     * 推送类型要求全部成功，已有异常时其余数据不推送
     */
    FAILSTATUS_9002("9002", "已存在不推送的人员，按推送范围其余数据不推送", "BizDataFailStatusEnum_2"),

    /**
     * 考勤项目为0的不推送
     */
    FAILSTATUS_9003("9003", "考勤项目合计值为0，数据不推送", "BizDataFailStatusEnum_3"),

    /**
     * 考勤档案已废弃
     */
    FAILSTATUS_9004("9004", "考勤档案已废弃，数据不推送", "BizDataFailStatusEnum_4"),

    /**
     * 失去考勤档案的数据权限
     */
    FAILSTATUS_9005("9005", "没有考勤档案的数据权限，数据不推送", "BizDataFailStatusEnum_5"),

    /**
     * 薪资核算忽略了该数据
     */
    FAILSTATUS_3050("3050", "薪资核算已忽略该数据", "BizDataFailStatusEnum_6");

    private static final String WTC_WTIS_BUSINESS = "wtc-wtis-business";

    private final String code;

    private final String desc;

    private final String resKey;

    BizDataFailStatusEnum(String code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * 描述，考勤期间名称为空
     */
    public String getDesc() {
        return loadDesc("");
    }

    /**
     * 根据编码获取描述，编码不存在时返回编码本身
     */
    public static String getDesc(String code) {
        return getDesc(code, "");
    }

    /**
     * 根据编码获取描述，描述可带考勤期间名称；编码不存在时返回编码本身，编码为空时返回空字符串
     */
    public static String getDesc(String code, String attPeriodName) {
        if (code == null) {
            return "";
        }
        for (BizDataFailStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status.loadDesc(attPeriodName == null ? "" : attPeriodName);
            }
        }
        return code;
    }

    private String loadDesc(String attPeriodName) {
        if (this == FAILSTATUS_9000) {
            return ResManager.loadKDString(desc, resKey, WTC_WTIS_BUSINESS, new Object[]{attPeriodName});
        }
        return ResManager.loadKDString(desc, resKey, WTC_WTIS_BUSINESS, new Object[0]);
    }

}
