/*
 * Data sources of an attendance data row (field datasource of the generated data): per-day
 * records, row sums and period sums of attendance and of leave (quota) data, and accumulation
 * values. The code is what the rows store; getDesc turns a stored code into its localized
 * description and gives an empty text for an empty or unknown code.
 */
package kd.wtc.wtis.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 考勤数据来源
 */
public enum AttDataTypeEnum {

    /**
     * 考勤记录
     */
    ATT_RECORD("1", "考勤记录", "AttDataTypeEnum_0"),

    /**
     * 考勤记录（行求和）
     */
    ATT_RECORD_SUM("2", "考勤记录（行求和）", "AttDataTypeEnum_1"),

    /**
     * 考勤期间合计
     */
    ATT_PERIOD_SUM("3", "考勤期间合计", "AttDataTypeEnum_2"),

    /**
     * 休假记录
     */
    QT_RECORD("4", "休假记录", "AttDataTypeEnum_3"),

    /**
     * 休假记录（行求和）
     */
    QT_RECORD_SUM("5", "休假记录（行求和）", "AttDataTypeEnum_4"),

    /**
     * 休假期间合计
     */
    QT_PERIOD_SUM("6", "休假期间合计", "AttDataTypeEnum_5"),

    /**
     * 累计记录
     */
    ACCMT_RECORD("7", "累计记录", "AttDataTypeEnum_6"),

    /**
     * 累计期间值（每期间最新）
     */
    ACCMT_PERIOD("8", "累计期间值", "AttDataTypeEnum_7");

    private final String code;

    private final String desc;

    private final String resKey;

    AttDataTypeEnum(String code, String desc, String resKey) {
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
        for (AttDataTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return ResManager.loadKDString(type.desc, type.resKey, "wtc-wtis-common", new Object[0]);
            }
        }
        return "";
    }

}
