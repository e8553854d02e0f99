/*
 * Withdraw state of a generation task (field withdrawstatus): "1" all withdrawn, "2" partially
 * withdrawn. A task with nothing withdrawn keeps the blank value " ", which is not a constant
 * here.
 */
package kd.wtc.wtis.enums;

/**
 * 任务撤回状态
 */
public enum WithDrawStauteEnum {

    /**
     * 全部撤回
     */
    ALL("1"),

    /**
     * 部分撤回
     */
    PARTIALLY("2");

    private final String code;

    WithDrawStauteEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
