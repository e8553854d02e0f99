/*
 * Builds the generated attendance data of a set of attendance files for one task: one result group
 * per requested file, either with its data rows or with the reason it failed.
 */
package kd.wtc.wtis.business.attdata.service;

import java.util.List;

import kd.wtc.wtis.common.model.AttFileGroupDto;

/**
 * 考勤数据生成服务
 */
public interface IAttDataGenService {

    /**
     * 获取按考勤档案分组的生成结果
     */
    List<AttFileGroupDto> getAttDataList();

}
