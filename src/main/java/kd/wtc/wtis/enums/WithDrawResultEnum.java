/*
 * Withdraw result of a task detail (field withdrawresult): "1" withdrawn, "2" withdraw failed.
 * getDesc turns a stored code into its localized description and gives an empty text for an empty
 * or unknown code.
 */
package kd.wtc.wtis.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 撤回结果
 */
public enum WithDrawResultEnum {

    /**
     * 撤回成功
     */
    SUCCESS("1", "撤回成功", "WithDrawResultEnum_0"),

    /**
     * 撤回失败
     */
    FAIL("2", "撤回失败", "WithDrawResultEnum_1");

    private final String code;

    private final String desc;

    private final String resKey;

    WithDrawResultEnum(String code, String desc, String resKey) {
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
        for (WithDrawResultEnum result : values()) {
            if (result.code.equals(code)) {
                return ResManager.loadKDString(result.desc, result.resKey, "wtc-wtis-common", new Object[0]);
            }
        }
        return "";
    }

}
