/*
 * Loads accumulation records from the wtte_accmtrecord entity and turns each row into an
 * AttDetailsDto. The rows are limited to the attendance files, accumulation items and owndate
 * window passed to the constructor. Both public methods build the same four filters and share
 * buildDto for the row mapping. getAccmtRecordData keeps every matching row, tagged ACCMT_RECORD.
 * getAccmtRecordLatest keeps one row per file, item and period number, tagged ACCMT_PERIOD. The
 * fields are only read after construction, so the two methods can be called in any order.
 */
package kd.wtc.wtis.business.attdata.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtis.business.attdata.service.IAccmtDataService;
import kd.wtc.wtis.common.model.AttDetailsDto;
import kd.wtc.wtis.enums.AttDataTypeEnum;

public class AccmtDataServiceImpl implements IAccmtDataService {
    /**
     * The aliases dataaccuracy, precisiontail and value are the names buildDto reads, so renaming
     * an alias here needs the same change there.
     */
    private static final String SELECTS = "id, employeeid, attfilevid, attfileid, owndate, attitemid, " +
            "attitemid.dataaccuracy as dataaccuracy, attitemid.precisiontail as precisiontail, valuelong as value, periodnum, accmtstartdate, accmtenddate, " +
            "departmentvid, affiliateadminorgvid, companyvid, positionvid, jobvid, assignment, empposorgrel, isprimary ";
    private final Set<Long> attFileBoIds;
    private final List<Long> accmtAttItemIds;
    private final Date periodStartDate;
    private final Date periodEndDate;

    /**
     * The collections are stored as references, not copies, so changes the caller makes to them
     * later show up in the next query.
     */
    public AccmtDataServiceImpl(Set<Long> attFileBoIds, List<Long> accmtAttItemIds, Date periodStartDate, Date periodEndDate) {
        this.attFileBoIds = attFileBoIds;
        this.accmtAttItemIds = accmtAttItemIds;
        this.periodStartDate = periodStartDate;
        this.periodEndDate = periodEndDate;
    }

    @Override
    public List<AttDetailsDto> getAccmtRecordData() {
        // When either id collection is null or empty, no query runs and an immutable empty list is
        // returned, so callers must not add to the result.
        if (accmtAttItemIds == null || accmtAttItemIds.isEmpty() || attFileBoIds == null || attFileBoIds.isEmpty()) {
            return Collections.emptyList();
        }
        final HRBaseServiceHelper accmtHelper = new HRBaseServiceHelper("wtte_accmtrecord");
        QFilter attFileFilter = new QFilter("attfileid", "in", attFileBoIds);
        QFilter attItemFilter = new QFilter("attitemid", "in", accmtAttItemIds);
        // Both date bounds are inclusive, so for a period from the 1st to the 31st a record owned
        // on the 31st is still returned.
        QFilter startDateFilter = new QFilter("owndate", ">=", periodStartDate);
        QFilter endDateFilter = new QFilter("owndate", "<=", periodEndDate);
        // The size of 100 is only a starting capacity, and the list grows past it as needed.
        List<AttDetailsDto> result = Lists.newArrayListWithExpectedSize(100);
        // Try-with-resources closes the DataSet even if buildDto throws partway through the rows.
        try (final DataSet dataSet = accmtHelper.queryDataSet(getClass().getName() + ".getAccmtRecordData",
                        SELECTS, new QFilter[]{attFileFilter, attItemFilter, startDateFilter, endDateFilter})) {
            while (dataSet.hasNext()) {
                result.add(buildDto(dataSet.next(), AttDataTypeEnum.ACCMT_RECORD));
            }
        }
        return result;
    }

    @Override
    public List<AttDetailsDto> getAccmtRecordLatest() {
        if (accmtAttItemIds == null || accmtAttItemIds.isEmpty() || attFileBoIds == null || attFileBoIds.isEmpty()) {
            return Collections.emptyList();
        }
        final HRBaseServiceHelper accmtHelper = new HRBaseServiceHelper("wtte_accmtrecord");
        QFilter attFileFilter = new QFilter("attfileid", "in", attFileBoIds);
        QFilter attItemFilter = new QFilter("attitemid", "in", accmtAttItemIds);
        QFilter startDateFilter = new QFilter("owndate", ">=", periodStartDate);
        QFilter endDateFilter = new QFilter("owndate", "<=", periodEndDate);
        // A LinkedHashMap keeps insertion order, so the output follows the newest-first order in
        // which each group's first row arrived.
        Map<String, AttDetailsDto> latestMap = new LinkedHashMap<>();
        // Rows come newest first, so the first row per file/item/period is the latest one
        try (final DataSet dataSet = accmtHelper.queryDataSet(getClass().getName() + ".getAccmtRecordLatest",
                                                                SELECTS,
                                                                new QFilter[]{attFileFilter, attItemFilter, startDateFilter, endDateFilter},
                                                                "owndate desc")) {
            String groupKey;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The key joins the file business id, item id and period number, for example
                // 1001-55-3. Rows for the same file and item in different periods stay separate.
                groupKey = row.getLong("attfileid") + "-" + row.getLong("attitemid") + "-" + row.getInteger("periodnum");
                // When two rows of a group share the newest owndate, the one the query returns
                // first is kept and the rest are dropped.
                if (!latestMap.containsKey(groupKey)) {
                    latestMap.put(groupKey, buildDto(row, AttDataTypeEnum.ACCMT_PERIOD));
                }
            }
        }
        // The values are copied into a new ArrayList, so unlike the empty case this result can be
        // modified.
        return new ArrayList<>(latestMap.values());
    }

    private AttDetailsDto buildDto(Row row, AttDataTypeEnum dataType) {
        AttDetailsDto dto = new AttDetailsDto();
        dto.setEmployeeId(row.getLong("employeeid"));
        // The version id attfilevid goes into AttFileId, while the business id attfileid goes into
        // AttFileBoId.
        dto.setAttFileId(row.getLong("attfilevid"));
        dto.setAttFileBoId(row.getLong("attfileid"));
        dto.setOwnDate(row.getDate("owndate"));
        dto.setAttItemId(row.getLong("attitemid"));
        dto.setValue(row.getBigDecimal("value"));

        dto.setDataAccuracy(row.getInteger("dataaccuracy"));
        dto.setPrecisionTail(row.getString("precisiontail"));

        dto.setDepartmentVid(row.getLong("departmentvid"));
        dto.setAffiliateadminorgVid(row.getLong("affiliateadminorgvid"));
        dto.setCompanyVid(row.getLong("companyvid"));
        dto.setPositionVid(row.getLong("positionvid"));
        dto.setJobVid(row.getLong("jobvid"));
        dto.setAssignmentId(row.getLong("assignment"));
        dto.setEmpposorgrelId(row.getLong("empposorgrel"));
        dto.setIsprimary(row.getBoolean("isprimary"));
        // Accumulation is always TRUE here. The data type passed in is the only field that differs
        // between the two public methods' output.
        dto.setAccmulation(Boolean.TRUE);
        dto.setDataType(dataType.getCode());
        dto.setAccmtBeginDate(row.getDate("accmtstartdate"));
        dto.setAccmtEndDate(row.getDate("accmtenddate"));
        return dto;
    }
}
