/*
 * Integration status of a task detail or data row (field integrstatus): ready to push, pushing,
 * integrated, failed, integrated with ignored rows, withdrawn, and NON for rows that are not
 * integrated (withheld from the push). getDesc turns a stored code into its localized description
 * and gives an empty text for an empty or unknown code.
 */
package kd.wtc.wtis.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 集成状态
 */
public enum IntegrStatusEnum {

    /**
     * 准备推送
     */
    READY("0", "准备推送", "IntegrStatusEnum_0"),

    /**
     * 推送中
     */
    PUSHING("1", "推送中", "IntegrStatusEnum_1"),

    /**
     * 集成成功
     */
    SUCCESS("2", "集成成功", "IntegrStatusEnum_2"),

    /**
     * 集成失败
     */
    FAIL("3", "集成失败", "IntegrStatusEnum_3"),

    /**
     * 部分集成成功（有忽略）
     */
    PART_SUCCESS("4", "部分集成成功", "IntegrStatusEnum_4"),

    /**
     * 已撤回
     */
    WITHDRAWN("5", "已撤回", "IntegrStatusEnum_5"),

    /**
     * 未集成
     */
    NON("6", "未集成", "IntegrStatusEnum_6");

    private final String code;

    private final String desc;

    private final String resKey;

    IntegrStatusEnum(String code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * 根据编码获取描述，编码为空或不存在时返回空字符串
     */
    public static String getDesc(String code) {
        for (IntegrStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return ResManager.loadKDString(status.desc, status.resKey, "wtc-wtis-common", new Object[0]);
            }
        }
        return "";
    }

}
