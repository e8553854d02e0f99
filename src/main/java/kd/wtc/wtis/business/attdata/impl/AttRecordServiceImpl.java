/*
 * Loads attendance values for a set of attendance files, items and one period, either as per-day
 * records or as period totals. Each path queries a base table by period and file ids, collects the
 * base ids, queries the matching detail table by those ids and the requested items, joins both
 * datasets on attmain and maps every joined row into an AttDetailsDto. The filter builders read
 * the constructor values through the getters, and nothing is changed after construction. The
 * optional attFileVIds set narrows the joined rows by file version only while mapping.
 */
package kd.wtc.wtis.business.attdata.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtis.business.attdata.service.IAttRecordService;
import kd.wtc.wtis.common.model.AttDetailsDto;
import kd.wtc.wtis.enums.AttDataTypeEnum;

/**
 * @Description 获取考勤过程数据
 */
public class AttRecordServiceImpl implements IAttRecordService {

    /**
     * Per-day detail columns: valuelong is aliased to value, and the item's accuracy fields are
     * read through the attitemid reference, so that transferData can read all three by those
     * aliases.
     */
    private static final String SELECTS_RECORD_DETAIL = "id,attmain,  attitemid, valuelong as value, attitemid.dataaccuracy as dataaccuracy, attitemid.precisiontail as precisiontail ";
    /**
     * The base id is aliased to attmain so that the join key has the same name as the detail
     * table's attmain column.
     */
    private static final String SELECTS_RECORD_BASE = "id as attmain,employeeid, owndate,perperiodenddate,   perperiodbegindate, attfilevid,   attfileid,   departmentvid,   affiliateadminorgvid,   companyvid,   positionvid,   jobvid,   assignment,   empposorgrel,   isprimary ";
    private static final String SELECTS_TOTAL_DETAIL = "id,  attmain,  valuelong as value, attitemid,   attitemid.dataaccuracy as dataaccuracy, attitemid.precisiontail as precisiontail";
    /**
     * Unlike the record base columns, this list has attperattperiodpk and no owndate, which
     * matches the columns transferData reads when isSum is true.
     */
    private static final String SELECTS_TOTAL_BASE = "id as attmain,employeeid,  attperattperiodpk,  perperiodenddate,   perperiodbegindate, attfilevid,  attfileid,   departmentvid,   affiliateadminorgvid,   companyvid,   positionvid,   jobvid,   assignment,   empposorgrel,   isprimary ";
    /**
     * Stays null under the five-argument constructor, and a null value turns off the version check
     * in transferData.
     */
    private Set<Long> attFileVIds;
    private Set<Long> attFileBoIds;
    private List<Long> attItemsIds;
    private Long periodId;
    private Date periodStartDate;
    private Date periodEndDate;

    /**
     * Leaves attFileVIds null, so rows of every file version are kept.
     */
    public AttRecordServiceImpl(Set<Long> attFileBoIds, List<Long> attItemsIds, Long periodId, Date periodStartDate,
                                Date periodEndDate) {
        this.attFileBoIds = attFileBoIds;
        this.attItemsIds = attItemsIds;
        this.periodId = periodId;
        this.periodStartDate = periodStartDate;
        this.periodEndDate = periodEndDate;
    }

    /**
     * @param attFileVIds    考勤档案版本ID
     * @param attFileBoIds   考勤档案实体ID
     * @param attItemsIds    需要同步的考勤项目
     * @param periodId       需要同步的考勤期间
     * @param periodStartDate 考勤期间的开始时间
     * @param periodEndDate   考勤期间的结束时间
     */
    public AttRecordServiceImpl(Set<Long> attFileVIds, Set<Long> attFileBoIds, List<Long> attItemsIds, Long periodId,
                                Date periodStartDate, Date periodEndDate) {
        this.attFileVIds = attFileVIds;
        this.attFileBoIds = attFileBoIds;
        this.attItemsIds = attItemsIds;
        this.periodId = periodId;
        this.periodStartDate = periodStartDate;
        this.periodEndDate = periodEndDate;
    }

    /**
     * 获取考勤过程数据
     *
     * @return
     */
    @Override
    public List<AttDetailsDto> getAttRecordData() {
        return queryAttRecordData();
    }

    @Override
    public List<AttDetailsDto> getAttPeriodSumData() {
        return queryAttTotalData();
    }

    /**
     * Per-day path: the base rows are limited to the period, the file ids and the inclusive
     * owndate range. The detail rows are limited to those base ids, the requested items and the
     * same date range.
     */
    public List<AttDetailsDto> queryAttRecordData() {
        HRBaseServiceHelper mainServiceHelper = new HRBaseServiceHelper("wtte_attrecordbase");
        QFilter[] baseQFilter = genAttRecordBaseFilter().toArray(new QFilter[]{});
        try (DataSet dataSetBase = mainServiceHelper.queryDataSet(this.getClass().getName() + ".queryDataSet_main",
                SELECTS_RECORD_BASE, baseQFilter)) {
            // 获取rowId 集合，代表主表 ID
            List<Long> ids = Lists.newArrayListWithExpectedSize(30);
            // The ids are read from a copy so that dataSetBase stays unread for the join below.
            try (DataSet dataSetCopy = dataSetBase.copy()) {// 拷贝结果集
                while (dataSetCopy.hasNext()) {
                    Row row = dataSetCopy.next();
                    ids.add(row.getLong("attmain"));
                }
            }

            // 获取详情表对应数据
            List<QFilter> detailFilter = genAttRecordDetailFilter();
            // Ties the detail query to the base rows found, so detail rows of other files or
            // periods are never joined.
            detailFilter.add(new QFilter("attmain", "in", ids));
            HRBaseServiceHelper detailServiceHelper = new HRBaseServiceHelper("wtte_attrecorddetail");
            try (DataSet dataSetDetail = detailServiceHelper.queryDataSet(this.getClass().getName() + ".queryDataSet_detail",
                    SELECTS_RECORD_DETAIL, detailFilter.toArray(new QFilter[]{}))) {
                JoinDataSet join = dataSetBase.join(dataSetDetail);
                join.on("attmain", "attmain");

                // Builds the output column list from both datasets. The detail side has id,
                // attmain, attitemid, value, dataaccuracy and precisiontail, and removeAll drops
                // attmain because the base side already has it. The joined row then has one
                // attmain column plus the detail id and item fields.
                List<String> leftList = new ArrayList<>(Arrays.asList(getRowMetaStr(dataSetBase).split(",")));
                List<String> rightList = new ArrayList<>(Arrays.asList(getRowMetaStr(dataSetDetail).split(",")));
                rightList.removeAll(leftList);
                join.select(leftList.toArray(new String[]{}), rightList.toArray(new String[]{}));

                try (DataSet finish = join.finish()) {
                    // False selects the per-day mapping, which reads owndate and tags the row as
                    // ATT_RECORD.
                    return transferData(finish, false);
                }
            }
        }
    }

    /**
     * Period-total path with the same join shape as queryAttRecordData. The detail side is
     * filtered by period id and items rather than by a date range.
     */
    private List<AttDetailsDto> queryAttTotalData() {
        HRBaseServiceHelper mainServiceHelper = new HRBaseServiceHelper("wtte_atttotalbase");
        QFilter[] baseQFilter = genAttTotalBaseFilter().toArray(new QFilter[]{});
        try (DataSet dataSetBase = mainServiceHelper.queryDataSet(this.getClass().getName() + ".queryAttTotal_main",
                SELECTS_TOTAL_BASE, baseQFilter)) {
            // 获取rowId 集合，代表主表 ID
            List<Long> ids = Lists.newArrayListWithExpectedSize(30);
            try (DataSet dataSetCopy = dataSetBase.copy()) {// 拷贝结果集
                while (dataSetCopy.hasNext()) {
                    Row row = dataSetCopy.next();
                    ids.add(row.getLong("attmain"));
                }
            }

            // 获取详情表对应数据
            List<QFilter> detailFilter = genAttTotalDetailFilter();
            detailFilter.add(new QFilter("attmain", "in", ids));
            HRBaseServiceHelper detailServiceHelper = new HRBaseServiceHelper("wtte_atttotaldetail");
            try (DataSet dataSetDetail = detailServiceHelper.queryDataSet(this.getClass().getName() + ".queryAttTotal_detail",
                    SELECTS_TOTAL_DETAIL, detailFilter.toArray(new QFilter[]{}))) {
                JoinDataSet join = dataSetBase.join(dataSetDetail);
                join.on("attmain", "attmain");

                List<String> leftList = new ArrayList<>(Arrays.asList(getRowMetaStr(dataSetBase).split(",")));
                List<String> rightList = new ArrayList<>(Arrays.asList(getRowMetaStr(dataSetDetail).split(",")));
                rightList.removeAll(leftList);
                join.select(leftList.toArray(new String[]{}), rightList.toArray(new String[]{}));

                try (DataSet finish = join.finish()) {
                    // True selects the total mapping, which reads the period begin and end dates and
                    // attperattperiodpk.
                    return transferData(finish, true);
                }
            }
        }
    }

    /**
     * 赋值
     *
     * @param recordSet
     * @param isSum
     * @return
     */
    private List<AttDetailsDto> transferData(DataSet recordSet, boolean isSum) {
        List<AttDetailsDto> respModelList = Lists.newArrayListWithExpectedSize(100);
        while (recordSet.hasNext()) {
            Row rs = recordSet.next();

            AttDetailsDto attDetailsDto = new AttDetailsDto();
            attDetailsDto.setAttFileBoId(rs.getLong("attfileid"));
            Long attfileVid = rs.getLong("attfilevid");
            // A row is dropped only when a version filter exists, the row's version is non-null
            // and the version is not in the set. For example, with attFileVIds = {5}, version 7 is
            // skipped while versions 5 and null are kept; the DTO already made for a skipped row
            // is discarded.
            if (null != attFileVIds && null != attfileVid && !attFileVIds.contains(attfileVid)) {
                continue;
            }
            attDetailsDto.setAttFileId(attfileVid);
            attDetailsDto.setEmployeeId(rs.getLong("employeeid"));
            attDetailsDto.setDepartmentVid(rs.getLong("departmentvid"));
            attDetailsDto.setAffiliateadminorgVid(rs.getLong("affiliateadminorgvid"));
            attDetailsDto.setCompanyVid(rs.getLong("companyvid"));
            attDetailsDto.setPositionVid(rs.getLong("positionvid"));
            attDetailsDto.setJobVid(rs.getLong("jobvid"));
            attDetailsDto.setAssignmentId(rs.getLong("assignment"));
            attDetailsDto.setEmpposorgrelId(rs.getLong("empposorgrel"));
            attDetailsDto.setIsprimary(rs.getBoolean("isprimary"));

            attDetailsDto.setAttItemId(rs.getLong("attitemid"));
            // The value comes from valuelong through the value alias set in the detail select.
            attDetailsDto.setValue(rs.getBigDecimal("value"));
            attDetailsDto.setDataAccuracy(rs.getInteger("dataaccuracy"));
            attDetailsDto.setPrecisionTail(rs.getString("precisiontail"));
            // The total rows carry the employee's period begin and end dates instead of a single
            // own date.
            if (isSum) {// 汇总
                attDetailsDto.setSumBeginDate(rs.getDate("perperiodbegindate"));
                attDetailsDto.setSumEndDate(rs.getDate("perperiodenddate"));
                attDetailsDto.setDataType(AttDataTypeEnum.ATT_PERIOD_SUM.getCode());
                attDetailsDto.setAttPerAttPeriodPk(rs.getLong("attperattperiodpk"));
            } else {
                attDetailsDto.setOwnDate(rs.getDate("owndate"));
                attDetailsDto.setDataType(AttDataTypeEnum.ATT_RECORD.getCode());
            }
            respModelList.add(attDetailsDto);
        }
        return respModelList;
    }

    /**
     * Turns the RowMeta text into a bare comma list and relies on its "RowMeta[a, b]" form:
     * "RowMeta[id, attmain]" becomes "id,attmain", which callers split on commas.
     */
    private String getRowMetaStr(DataSet dataSet) {
        return dataSet.getRowMeta().toString().replace("RowMeta[", "").replace("]", "").replace(" ", "");
    }

    /**
     * Both owndate bounds are inclusive, so the period's first and last days are included.
     */
    private List<QFilter> genAttRecordDetailFilter() {
        return Lists.newArrayList(new QFilter("attitemid", "in", getAttItemsIds()),
                new QFilter("owndate", ">=", getPeriodStartDate()),
                new QFilter("owndate", "<=", getPeriodEndDate()));
    }

    /**
     * The same inclusive date range is also applied to the base table, so base rows dated outside
     * the period are never collected as join ids.
     */
    private List<QFilter> genAttRecordBaseFilter() {
        return Lists.newArrayList(new QFilter("perattperiodid", "=", getPeriodId()),
                new QFilter("attfileid", "in", getAttFileBoIds()),
                new QFilter("owndate", ">=", getPeriodStartDate()),
                new QFilter("owndate", "<=", getPeriodEndDate()));
    }

    /**
     * Total detail rows are matched by period id instead of by date, because total rows have no
     * owndate column in these selects.
     */
    private List<QFilter> genAttTotalDetailFilter() {
        return Lists.newArrayList(new QFilter("attitemid", "in", getAttItemsIds()),
                new QFilter("perattperiodid", "=", getPeriodId()));
    }

    /**
     * Only the period and the file entity ids restrict the total base rows.
     */
    private List<QFilter> genAttTotalBaseFilter() {
        return Lists.newArrayList(new QFilter("perattperiodid", "=", getPeriodId()),
                new QFilter("attfileid", "in", getAttFileBoIds()));
    }

    /**
     * The getters return the stored references unchanged and are the only way the filter builders
     * read the constructor values.
     */
    public Set<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public List<Long> getAttItemsIds() {
        return attItemsIds;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }
}
