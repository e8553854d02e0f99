/*
 * Reads attendance result data of the files of a generation task, as per-day records or as
 * per-period totals.
 */
package kd.wtc.wtis.business.attdata.service;

import java.util.List;

import kd.wtc.wtis.common.model.AttDetailsDto;

/**
 * 考勤记录服务
 */
public interface IAttRecordService {

    /**
     * 获取考勤记录明细数据
     */
    List<AttDetailsDto> getAttRecordData();

    /**
     * 获取考勤期间合计数据
     */
    List<AttDetailsDto> getAttPeriodSumData();

}
