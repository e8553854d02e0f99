package kd.wtc.wtis.business.attdata.service;

import java.util.List;

import kd.wtc.wtis.common.model.AttDetailsDto;

/**
 * 获取考勤数据累计服务
 */
public interface IAccmtDataService {

    /**
     * 获取累计记录数据
     */
    List<AttDetailsDto> getAccmtRecordData();

    /**
     * 获取最新的累计记录数据
     */
    List<AttDetailsDto> getAccmtRecordLatest();

}
