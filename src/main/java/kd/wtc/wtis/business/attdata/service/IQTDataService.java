/*
 * Reads leave (quota) data of the files of a generation task from the quota carry-down records.
 */
package kd.wtc.wtis.business.attdata.service;

import java.util.List;

import kd.wtc.wtis.common.model.AttDetailsDto;

/**
 * 休假数据服务
 */
public interface IQTDataService {

    /**
     * 获取休假数据
     */
    List<AttDetailsDto> getQtDataInfo();

}
