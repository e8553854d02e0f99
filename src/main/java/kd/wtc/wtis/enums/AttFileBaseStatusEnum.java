/*
 * Usable status of an attendance file (field usablestatus): "0" usable, "-1" discarded. getDesc
 * turns a stored code into its localized description and gives an empty text for an empty or
 * unknown code.
 */
package kd.wtc.wtis.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 考勤档案使用状态
 */
public enum AttFileBaseStatusEnum {

    /**
     * 可用
     */
    USABLE("0", "可用", "AttFileBaseStatusEnum_0"),

    /**
     * 已废弃
     */
    DISCARD("-1", "已废弃", "AttFileBaseStatusEnum_1");

    private final String code;

    private final String desc;

    private final String resKey;

    AttFileBaseStatusEnum(String code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    /**
     * 根据编码获取描述，编码为空或不存在时返回空字符串
     */
    public static String getDesc(String code) {
        for (AttFileBaseStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return ResManager.loadKDString(status.desc, status.resKey, "wtc-wtis-common", new Object[0]);
            }
        }
        return "";
    }

}
