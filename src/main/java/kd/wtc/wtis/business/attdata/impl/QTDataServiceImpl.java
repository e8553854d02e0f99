/*
 * Builds per-day totals of carried-down quota values for a set of attendance files and attendance
 * items over a period, as AttDetailsDto rows. The constructor fixes the file boids, item boids and
 * period, and getQtDataInfo does all the work in four steps. First it resolves item boids to their
 * version ids. Next it loads the matching carry-down records by one of three query strategies,
 * chosen by how many wtbs_taskpara rows are configured. Then it joins each record to its
 * attendance file and item. Last it sums values per file boid, item boid and day.
 */
package kd.wtc.wtis.business.attdata.impl;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.DateRange;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtis.business.attdata.service.IQTDataService;
import kd.wtc.wtis.common.constants.QTDataConstants;
import kd.wtc.wtis.common.model.AttDetailsDto;
import kd.wtc.wtis.enums.AttDataTypeEnum;
import kd.wtc.wtp.business.cumulate.trading.QTCarryRecordDBService;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance is tied to one query scope, set in the constructor, and is read by every query
 * method.
 */
public class QTDataServiceImpl implements IQTDataService {

    private static final Log LOG = LogFactory.getLog(QTDataServiceImpl.class);

    /**
     * Columns loaded for each attendance file: the version id used as the map key, the boid and
     * the attend status copied into each result row.
     */
    public static final String ATT_FILE_SHARD_TASK_PROPERTY = String.join(",",
            "id",
            "boid",
            "atttag.attendstatus");

    /**
     * 需要查询的考勤档案编码ids
     */
    private Set<Long> attFileBoIds;

    /**
     * 所选考勤项目ids
     */
    private List<Long> attItemsIds;

    /**
     * Together with periodEndDate this builds the range filter on vestday that every query
     * strategy applies.
     */
    private Date periodStartDate;

    private Date periodEndDate;

    /**
     * 一次查询的明细行上限
     */
    private static final int batchSize = 50000;

    /**
     * Stores the collections by reference, so later changes by the caller are seen by
     * getQtDataInfo.
     */
    public QTDataServiceImpl(Set<Long> attFileBoIds, List<Long> attItemsIds, Date periodStartDate,
                             Date periodEndDate) {
        this.attFileBoIds = attFileBoIds;
        this.attItemsIds = attItemsIds;
        this.periodStartDate = periodStartDate;
        this.periodEndDate = periodEndDate;
    }

    /**
     * Copies the file version, file boid, employee and organisation fields, item version and value
     * from one carry-down record into a DTO. It adds the attend status from the file row, and the
     * precision settings from the item row.
     */
    private static AttDetailsDto parseLine2CarryDownItem(DynamicObject qtCarryDownRecord,
            DynamicObject file,
            DynamicObject item) {
        AttDetailsDto dto = new AttDetailsDto();
        dto.setAttFileId(qtCarryDownRecord.getLong("qtlinedetail.attfileid.id"));
        dto.setAttFileBoId(qtCarryDownRecord.getLong("qtlinedetail.attfilebo.id"));
        dto.setEmployeeId(qtCarryDownRecord.getLong("cdedvalueid.employee.id"));
        dto.setDepartmentVid(qtCarryDownRecord.getLong("cdedvalueid.departmentvid.id"));
        dto.setAffiliateadminorgVid(qtCarryDownRecord.getLong("cdedvalueid.affiliateadminorgvid.id"));
        dto.setCompanyVid(qtCarryDownRecord.getLong("cdedvalueid.companyvid.id"));
        dto.setPositionVid(qtCarryDownRecord.getLong("cdedvalueid.positionvid.id"));
        dto.setJobVid(qtCarryDownRecord.getLong("cdedvalueid.jobvid.id"));
        dto.setAssignmentId(qtCarryDownRecord.getLong("cdedvalueid.assignment.id"));
        dto.setEmpposorgrelId(qtCarryDownRecord.getLong("cdedvalueid.empposorgrel.id"));
        dto.setIsprimary(qtCarryDownRecord.getBoolean("cdedvalueid.isprimary"));

        dto.setAttendStatus(file.getString("atttag.attendstatus"));
        dto.setAttItemId(qtCarryDownRecord.getLong("cdedvalueid.attitemvid.id"));
        dto.setValue(qtCarryDownRecord.getBigDecimal("cdedvalueid.attitemvalue"));
        dto.setDataAccuracy(item.getInt("dataaccuracy"));
        dto.setPrecisionTail(item.getString("precisiontail"));
        dto.setDataType(AttDataTypeEnum.QT_RECORD.getCode());
        // The day is cut to midnight so that records from the same day give the same date string
        // in the summing key. A missing day is logged and left null.
        Date vestDay = qtCarryDownRecord.getDate("cdedvalueid.vestday");
        if (vestDay == null) {
            LOG.warn("QTDataServiceImpl getQtDateInfo detected error data, can't find owndate ,carryDownRecord id={} ", qtCarryDownRecord.getLong("id"));
        } else {
            vestDay = WTCDateUtils.getZeroDate(vestDay);
        }
        dto.setOwnDate(vestDay);
        return dto;
    }

    /**
     * Loads every version of the given item boids and maps each version id to its boid. For
     * example, versions 11 and 12 of boid 10 give {11→10, 12→10}.
     */
    private static Map<Long, Long> genItemVidToBoIdMap(Set<Long> attItemBoIdSet) {
        // key = vid , val = boid
        Map<Long, Long> attItemMap = new HashMap<>(16);
        HRBaseServiceHelper attItemDao = new HRBaseServiceHelper("wtbd_attitem");
        QFilter qFilter = new QFilter("boid", "in", attItemBoIdSet);
        DynamicObject[] attItemArr = attItemDao.query("id,boid", qFilter.toArray());
        for (DynamicObject attItem : attItemArr) {
            attItemMap.put(attItem.getLong("id"), attItem.getLong("boid"));
        }
        return attItemMap;
    }

    /**
     * Returns one DTO per file boid, item boid and day, or an empty list when no carry-down record
     * matches.
     */
    @Override
    public List<AttDetailsDto> getQtDataInfo() {
        Map<Long, Long> itemVidToBoIdMap = genItemVidToBoIdMap(new HashSet<>(attItemsIds));
        DynamicObject[] arr = queryLineDetailCarryDownRecordAdjust(itemVidToBoIdMap);
        // With no records the file and item lookups are skipped entirely.
        if (arr.length == 0) {
            return new ArrayList<>(16);
        }
        Set<Object> fileVidSet = new HashSet<>(16);
        Set<Long> attItemIdSet = new HashSet<>(16);
        // Gathers distinct ids first so that files and items are each loaded in one batch, not
        // once per record.
        for (DynamicObject carryDownRecord : arr) {
            fileVidSet.add(carryDownRecord.getLong("qtlinedetail.attfileid.id"));
            attItemIdSet.add(carryDownRecord.getLong("cdedvalueid.attitemvid.id"));
        }

        Map<Long, DynamicObject> fileMap = queryFile(new ArrayList<>(fileVidSet));
        Map<Long, DynamicObject> itemMap = queryItem(attItemIdSet);
        // Drops the id sets so they can be collected while the result list is built.
        fileVidSet = null;
        attItemIdSet = null;
        List<AttDetailsDto> res = new ArrayList<>(16);
        for (DynamicObject carryDownRecord : arr) {
            DynamicObject file = fileMap.get(carryDownRecord.getLong("qtlinedetail.attfileid.id"));
            // Records whose file version is not found are logged and left out of the totals.
            if (file == null) {
                LOG.warn("QTDataServiceImpl getQtDateInfo detected error data, can't find attFile BY VID:{} for qtDetail", carryDownRecord.getLong("qtlinedetail.attfileid.id"));
                continue;
            }
            DynamicObject carryDownItem = itemMap.get(carryDownRecord.getLong("cdedvalueid.attitemvid.id"));
            // Records whose item version did not load are dropped without a log entry.
            if (carryDownItem == null) {
                continue;
            }
            res.add(parseLine2CarryDownItem(carryDownRecord, file, carryDownItem));
        }
        // Swaps the item version id for its boid so that different versions of one item sum
        // together. An id missing from the map keeps its version id.
        res.stream().forEach(ele -> {
            Long boId = itemVidToBoIdMap.get(ele.getAttItemId());
            if (boId != null) {
                ele.setAttItemId(boId);
            }
        });
        if (LOG.isDebugEnabled()) {
            LOG.debug("before sum data {} ", JSON.toJSONString(res));
        }
        // 按档案、项目、归属日期累计
        Map<String, AttDetailsDto> sumMap = new HashMap<>(16);
        // Example: two rows for file boid 1001 and item 2002 on the same day, with values 1.5 and
        // 2.0, share one key. The first row is stored and the second adds to it, giving 3.5.
        res.stream().forEach(ele -> {
            Long attFileBoid = ele.getAttFileBoId();
            Long attItemId = ele.getAttItemId();
            Date ownDate = ele.getOwnDate();
            String ownDateStr = WTCDateUtils.date2Str(ownDate, "yyyy-MM-dd");
            String key = StringUtils.join(new Serializable[] {attFileBoid, attItemId, ownDateStr}, ":");
            AttDetailsDto dto = sumMap.get(key);
            if (dto == null) {
                sumMap.put(key, ele);
            } else {
                // The stored DTO is the first row seen, changed in place; its file version id is
                // replaced by that of the latest row merged into it.
                dto.setAttFileId(ele.getAttFileId());
                dto.setValue(dto.getValue().add(ele.getValue()));
            }
        });
        return sumMap.values().stream().collect(Collectors.toList());
    }

    /**
     * Loads the attendance files by version id and keys them by that id for the join in
     * getQtDataInfo.
     */
    private static  Map<Long, DynamicObject> queryFile(List<Object> fileVidSet) {
        Map<Long, DynamicObject> res = new HashMap<>(fileVidSet.size());
        List<DynamicObject> files = AttFileQueryServiceImpl.getInstance().queryAttFileByIds(ATT_FILE_SHARD_TASK_PROPERTY, fileVidSet);
        for (DynamicObject file : files) {
            res.put(file.getLong("id"), file);
        }
        return res;
    }

    /**
     * Loads full item rows by id, so dataaccuracy and precisiontail are available to
     * parseLine2CarryDownItem.
     */
    private Map<Long, DynamicObject> queryItem(Collection<Long> ids) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtbd_attitem");
        DynamicObject[] arr = helper.loadDynamicObjectArray(ids.toArray(new Object[0]));
        Map<Long, DynamicObject> res = new HashMap<>(arr.length);
        for (DynamicObject item : arr) {
            res.put(item.getLong("id"), item);
        }
        return res;
    }

    /**
     * All three strategies return carry-down records limited to the scope's files, items and
     * period, with busstatus "0". They differ only in which table is read first and in batching.
     */
    private DynamicObject[] queryLineDetailCarryDownRecordAdjust(Map<Long, Long> itemVidToBoIdMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtbs_taskpara");
        List<String> categoryList = new ArrayList<>(16);
        categoryList.add("wtis_attqtdataquery1");
        categoryList.add("wtis_attqtdataquery2");
        // Only the number of matching rows is used, not which of the two categories is present.
        DynamicObject[] taskParas = helper.query("category", new QFilter("category", "in", categoryList).toArray());
        // 按配置的任务参数个数选择查询方式
        if (taskParas.length == 1) {
            // One configured category: read quota details first, then the carry-down records that
            // point to them.
            return queryLineDetailFromDataSetReversal(itemVidToBoIdMap);
        }
        if (taskParas.length == 2) {
            // Both categories configured: a single filtered query on the carry-down records.
            return queryCarryDownRecord(itemVidToBoIdMap);
        }
        // No category configured: stream the carry-down records first, then filter them by their
        // quota details.
        return queryCarryDownRecordFromDataSet(itemVidToBoIdMap);
    }

    /**
     * 直接按档案、项目、归属日期条件查询结转记录
     */
    private DynamicObject[] queryCarryDownRecord(Map<Long, Long> itemVidToBoIdMap) {
        // The file, item and date conditions go through the carry-down record's own reference
        // paths, so no separate quota detail query is needed.
        QFilter boFilter = new QFilter("qtlinedetail.attfilebo.id", "in", attFileBoIds);
        QFilter carryDownFilter = new QFilter("cdedvalueid.attitemvid.id", "in", itemVidToBoIdMap.keySet())
                .and(DateRange.range(periodStartDate, periodEndDate).getFilterIntersectionLCRC("cdedvalueid.vestday", "cdedvalueid.vestday"));
        // Only records whose line detail has busstatus "0" are read, the same condition the two
        // batched strategies use.
        QFilter effectFilter = new QFilter("qtlinedetail.busstatus", "=", "0");
        QFilter filter = boFilter.and(carryDownFilter).and(effectFilter);
        return QTCarryRecordDBService.QTCARRYRECORDSERVICE.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 分批查询 item明细表
     * 然后再查询明细， 默认一次查询itemDetail 5W行
     */
    private DynamicObject[] queryLineDetailFromDataSetReversal(Map<Long, Long> itemVidToBoIdMap) {
        // Streams quota detail ids matching files, item versions and period, and resolves them to
        // carry-down record ids in batches.
        HRBaseServiceHelper itemDetailDao = new HRBaseServiceHelper("wtte_quotadetail");
        DataSet itemDataSet = null;
        Set<Long> needQueryCarryDownRecordSet = new HashSet<>(16);
        try {
            QFilter itemDetailIdFilter = new QFilter("attfileid.boid", "in", attFileBoIds);
            QFilter itemVidFilter = new QFilter("attitemvid", "in", itemVidToBoIdMap.keySet());
            QFilter dateRangeFilter = DateRange.range(periodStartDate, periodEndDate).getFilterIntersectionLCRC("vestday", "vestday");

            itemDataSet = itemDetailDao.queryDataSet(QTDataServiceImpl.class.getSimpleName() + "-queryLineDetailFromDataSetReversal", "id",
                    new QFilter[] {itemDetailIdFilter, itemVidFilter, dateRangeFilter});
            Set<Long> itemDetailIdSet = new HashSet<>(16);
            // The id set is flushed each time it reaches batchSize. diveLineDetail empties it, so
            // no single IN filter holds more than 50000 ids.
            while (itemDataSet.hasNext()) {
                Row itemDetail = itemDataSet.next();
                itemDetailIdSet.add(itemDetail.getLong("id"));
                if (itemDetailIdSet.size() >= batchSize) {
                    diveLineDetail(needQueryCarryDownRecordSet, itemDetailIdSet);
                }
            }
            // Flushes the last partial batch, which is below batchSize and so was not handled in
            // the loop.
            if (!itemDetailIdSet.isEmpty()) {
                diveLineDetail(needQueryCarryDownRecordSet, itemDetailIdSet);
            }
        } finally {
            // The DataSet is closed even if a batch query throws.
            if (itemDataSet != null) {
                itemDataSet.close();
            }
        }
        // Returning early avoids a query with an empty IN filter.
        if (needQueryCarryDownRecordSet.isEmpty()) {
            return new DynamicObject[0];
        }
        return QTCarryRecordDBService.QTCARRYRECORDSERVICE.query(QTDataConstants.QTCARRYDOWNRECORD_QUERY_PROPERTY, new QFilter("id", "in", needQueryCarryDownRecordSet).toArray());
    }

    /**
     * Adds the ids of carry-down records that point at this batch of quota details and have
     * busstatus "0", then clears the batch so the caller can refill it.
     */
    private void diveLineDetail(Set<Long> needQueryLineIdSet, Set<Long> itemDetailIdSet) {
        QFilter itemExistFilter = new QFilter("cdedvalueid", "in", itemDetailIdSet);
        QFilter effectFilter = new QFilter("qtlinedetail.busstatus", "=", "0");
        DynamicObject[] lineArr = QTCarryRecordDBService.QTCARRYRECORDSERVICE.query("id", itemExistFilter.and(effectFilter).toArray());
        for (DynamicObject line : lineArr) {
            needQueryLineIdSet.add(line.getLong("id"));
        }
        itemDetailIdSet.clear();
    }

    /**
     * 分批查询结转记录
     * 然后再按批过滤item明细， 默认一次处理5W行
     */
    private DynamicObject[] queryCarryDownRecordFromDataSet(Map<Long, Long> itemVidToBoIdMap) {
        // Streams every carry-down record of the selected files with busstatus "0". It keeps the
        // ones whose quota detail matches the item versions and period.
        HRBaseServiceHelper itemDetailDao = new HRBaseServiceHelper("wtte_quotadetail");
        DataSet carryDownRecordDataSet = null;
        Set<Long> needQueryCarryDownIdSet = new HashSet<>(16);
        try {
            QFilter boFilter = new QFilter("qtlinedetail.attfilebo.id", "in", attFileBoIds);
            QFilter effectFilter = new QFilter("qtlinedetail.busstatus", "=", "0");
            carryDownRecordDataSet = QTCarryRecordDBService.QTCARRYRECORDSERVICE.queryDataSet(QTDataServiceImpl.class.getSimpleName() + "-queryLineDetailFromDataSet", "id,cdedvalueid",
                    boFilter.and(effectFilter).toArray());
            Map<Long, Long> itemDetailId2LineIdMap = new HashMap<>(16);
            while (carryDownRecordDataSet.hasNext()) {
                Row carryDownRecord = carryDownRecordDataSet.next();
                Long carryDownRecordId = carryDownRecord.getLong("id");
                Long carryDownedValueId = carryDownRecord.getLong("cdedvalueid");
                // Records with no quota detail reference, null or 0, can never match and are left
                // out of the batch.
                if (carryDownedValueId != null && carryDownedValueId != 0L) {
                    itemDetailId2LineIdMap.put(carryDownedValueId, carryDownRecordId);
                }
                // The batch is keyed by quota detail id and flushed at batchSize entries, as in
                // the other batched strategy.
                if (itemDetailId2LineIdMap.size() >= batchSize) {
                    diveItemDetail(itemVidToBoIdMap, itemDetailDao, needQueryCarryDownIdSet, itemDetailId2LineIdMap);
                }
            }
            // Handles the records left after the loop, fewer than batchSize.
            if (!itemDetailId2LineIdMap.isEmpty()) {
                diveItemDetail(itemVidToBoIdMap, itemDetailDao, needQueryCarryDownIdSet, itemDetailId2LineIdMap);
            }
        } finally {
            if (carryDownRecordDataSet != null) {
                carryDownRecordDataSet.close();
            }
        }
        if (needQueryCarryDownIdSet.isEmpty()) {
            return new DynamicObject[0];
        }
        return QTCarryRecordDBService.QTCARRYRECORDSERVICE.query(QTDataConstants.QTCARRYDOWNRECORD_QUERY_PROPERTY, new QFilter("id", "in", needQueryCarryDownIdSet).toArray());
    }

    /**
     * Queries the batch's quota details again with the item version and date filters added. Each
     * surviving detail id is mapped back to its carry-down record id.
     */
    private void diveItemDetail(Map<Long, Long> itemVidToBoIdMap, HRBaseServiceHelper itemDetailDao, Set<Long> needQueryLineIdSet,
                                Map<Long, Long> itemDetailId2LineIdMap) {
        QFilter itemDetailIdFilter = new QFilter("id", "in", itemDetailId2LineIdMap.keySet());
        QFilter itemVidFilter = new QFilter("attitemvid", "in", itemVidToBoIdMap.keySet());
        QFilter dateRangeFilter = DateRange.range(periodStartDate, periodEndDate).getFilterIntersectionLCRC("vestday", "vestday");
        DynamicObject[] itemDetailDynArr = itemDetailDao.query("id", new QFilter[] {itemDetailIdFilter, itemVidFilter, dateRangeFilter});
        for (DynamicObject itemDetail : itemDetailDynArr) {
            // Every returned id came from the batch map's keys, so the lookup always finds a
            // record id.
            needQueryLineIdSet.add(itemDetailId2LineIdMap.get(itemDetail.getLong("id")));
        }
        // Clearing the map lets the streaming loop start the next batch.
        itemDetailId2LineIdMap.clear();
    }
}
