/*
 * Builds, for one integration task, a result group per requested attendance file holding that
 * file's attendance, leave and accumulation detail rows for one period. The constructor reads the
 * period from the task, reloads the integration rule by id, splits the rule's items into normal
 * and accumulation ids, and then builds three query services over the usable authorised file
 * versions. getAttDataList runs the three queries and post-processes every row, which binds its
 * period, settlement info and pay flag and records stopped files in the shared fail set. It then
 * checks each requested file id in a fixed order and shapes the rows that survive according to the
 * data source and the sum flag. The instance holds state from a run: attItemName and the fail set
 * are written during getAttDataList.
 */
package kd.wtc.wtis.business.attdata.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.task.trace.Span;
import kd.wtc.wtbs.business.task.trace.TaskTracer;
import kd.wtc.wtbs.common.model.period.PerAttPeriod;
import kd.wtc.wtbs.common.model.period.PerAttPeriodAndStateInfo;
import kd.wtc.wtbs.common.model.wtteinfo.AttStateInfo;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtis.business.attdata.service.AbsAttDataGenService;
import kd.wtc.wtis.business.attdata.service.IAccmtDataService;
import kd.wtc.wtis.business.attdata.service.IAttRecordService;
import kd.wtc.wtis.business.attdata.service.IQTDataService;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.common.model.AttDetailsDto;
import kd.wtc.wtis.common.model.AttFileGroupDto;

/**
 * 生成指定时间区间的考勤数据入参。 Assembly generates detail data at the specified time interval.
 */
public class AttDataGenServiceImpl extends AbsAttDataGenService {
    private static final Log LOG = LogFactory.getLog(AttDataGenServiceImpl.class);
    /**
     * Copied from the task; in this class it only appears in warning logs and through getVersion.
     */
    private String version;
    // 接口要生成数据的考勤档案ids（主键）
    private Set<Long> attFileBoIds;
    // 集成项ids
    private List<Long> attItemsIds;
    /**
     * The period id, dates and name all come from the task's attperiodentry; the two dates bound
     * every query service built in initQueryService.
     */
    private Long periodId;
    private Date periodStartDate;
    private Date periodEndDate;
    private String attPeriodName;
    // 是否前端校验（若于异常时，是全部合计项 true 或部分合计项 false 的处理逻辑）
    private Boolean isBatchGeneration;
    // 薪酬核算方式，当为考勤数据时，取原始结果数据，还是周期余额表。
    private String dataSource;
    // 是否针对考勤类返回合计值
    private boolean isSumComp;
    // 是否发送休假数据
    private boolean isSendQtData;

    /**
     * Keyed by the item id of each rule entry, with the whole entry row as the value, so a name is
     * read through the entry as attitemld.name; when an item id repeats, the first entry wins.
     */
    private Map<Long, DynamicObject> attItemMap;
    // 报错时，写入的考勤项。
    private String attItemName = "";

    /**
     * The three query services are created once, at the end of the constructor, so they depend on
     * the item lists and dates set before them and are not rebuilt if those lists change later.
     */
    private IAttRecordService attRecordService;
    private IQTDataService qtDataService;
    private IAccmtDataService accmtDataService;

    /**
     * Accumulation items taken from accmtentryentity, filled only when the rule's issendaccmtdata
     * flag is on; an empty list makes getAccmtDataInfo return nothing.
     */
    private List<Long> accmtAttItemIds;

    /**
     * Non-accumulation items from the rule's main entry; an empty list disables both the
     * attendance and the leave queries.
     */
    private List<Long> normalAttItemIds;

    public AttDataGenServiceImpl(DynamicObject taskdy, List<Long> attFileBoIds) {
        this.version = taskdy.getString("version");
        this.periodId = taskdy.getLong("attperiodentry.id");
        this.attPeriodName = taskdy.getString("attperiodentry.name");
        this.periodStartDate = taskdy.getDate("attperiodentry.begindate");
        this.periodEndDate = taskdy.getDate("attperiodentry.enddate");
        DynamicObject integrationRulDy = taskdy.getDynamicObject("integrationrule");

        HRBaseServiceHelper intergrationRuleHelper = new HRBaseServiceHelper("wtis_integrationrule");
        // The rule reference on the task is replaced by a full load of wtis_integrationrule by its
        // id, and every entry and flag read below comes from that loaded object.
        integrationRulDy = intergrationRuleHelper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", integrationRulDy.getLong("id"))});

        this.dataSource = integrationRulDy.getString("datasource");

        DynamicObjectCollection attitemsdyColl = integrationRulDy.getDynamicObjectCollection("entryentity");
        // Keeps every entry's item id in entry order, duplicates included, whatever its
        // accumulation flag.
        this.attItemsIds = attitemsdyColl.stream().map(someDy -> someDy.getLong("attitemld.id")).collect(Collectors.toList());
        this.attItemMap = attitemsdyColl.stream().collect(Collectors.toMap(dy -> dy.getLong("attitemld.id"), Function.identity(), (key1, key2) -> key1));

        normalAttItemIds = new ArrayList<>(attItemsIds.size());
        for (DynamicObject itemEntry : attitemsdyColl) {
            long id = itemEntry.getLong("attitemld.id");
            DynamicObject attItem = itemEntry.getDynamicObject("attitemld");
            // Entries whose item reference is null or flagged as accumulation are skipped, so
            // accumulation items in the main entry never reach the normal queries.
            if (attItem != null && !attItem.getBoolean("isaccumulation")) {
                normalAttItemIds.add(id);
            }
        }

        accmtAttItemIds = new ArrayList<>();
        boolean isSendAccmtData = integrationRulDy.getBoolean("issendaccmtdata");
        if (isSendAccmtData) {
            DynamicObjectCollection entry = integrationRulDy.getDynamicObjectCollection("accmtentryentity");
            if (entry != null) {
                for (DynamicObject dy : entry) {
                    long id = dy.getLong("accmtitemld.id");
                    DynamicObject accmtItem = dy.getDynamicObject("accmtitemld");
                    // Only items flagged as accumulation are taken here, the opposite test to the
                    // main entry.
                    if (accmtItem != null && accmtItem.getBoolean("isaccumulation")) {
                        accmtAttItemIds.add(id);
                    }
                }
            }
        }

        this.isBatchGeneration = integrationRulDy.getBoolean("checkbatch");
        this.isSendQtData = integrationRulDy.getBoolean("issendqtdata");
        this.isSumComp = integrationRulDy.getBoolean("issumcomp");
        // Copied into a set, so repeated file ids are reported once and the output order follows
        // the HashSet rather than the caller's list.
        this.attFileBoIds = new HashSet<>(attFileBoIds);
        // Must stay last, since the services are built from the item lists and period dates
        // assigned above.
        this.initQueryService();
    }

    @Override
    public List<AttFileGroupDto> getAttDataList(){
        List <AttFileGroupDto> attDataInfoList;
        // getDataInfo runs inside a trace span that try-with-resources closes even when it throws;
        // the exception is passed on unchanged.
        try (Span initSpan = TaskTracer.newSpan(IntegrationKDString.spanQuery())) {
            attDataInfoList = getDataInfo();
        }catch (Exception ex){
            throw ex;
        }
        return attDataInfoList;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public Set<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public List<Long> getAttItemsIds() {
        return attItemsIds;
    }

    @Override
    public Long getPeriodId() {
        return periodId;
    }

    @Override
    public String getAttPeriodName() {
        return attPeriodName;
    }

    @Override
    public String getAttItemName() {
        return attItemName;
    }

    @Override
    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    @Override
    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    private void initQueryService() {
        // 获取当前操作权限下的所有的档案版本数据
        List<DynamicObject> authAttFileVersionDys = getAuthAttFileVersionDys();
        // Version ids feed only the record service, while the boid set is given to all three
        // services as the file scope, so the queries cover authorised files and not just the
        // requested ids.
        Set<Long> authAttFileVIds = authAttFileVersionDys.stream().map(someDy -> someDy.getLong("id")).collect(Collectors.toSet());
        Set<Long> authAttFileBoIds = authAttFileVersionDys.stream().map(someDy -> someDy.getLong("boid")).collect(Collectors.toSet());

        attRecordService = new AttRecordServiceImpl(authAttFileVIds, authAttFileBoIds, normalAttItemIds, getPeriodId(), periodStartDate, periodEndDate);
        qtDataService = new QTDataServiceImpl(authAttFileBoIds, normalAttItemIds, periodStartDate, periodEndDate);
        accmtDataService = new AccmtDataServiceImpl(authAttFileBoIds, accmtAttItemIds, periodStartDate, periodEndDate);
    }

    /**
     * 拿到所有有权限的考勤档案版本中可用状态的版本。
     */
    private List<DynamicObject> getAuthAttFileVersionDys() {
        List<DynamicObject> authAttFileList = getAuthAttFileList();
        // 可用状态为 "0" 的版本数据
        return authAttFileList.stream().filter(someDy -> WTCStringUtils.equals(someDy.getString("usablestatus"), "0")).collect(Collectors.toList());
    }

    /**
     * 全量校验 考勤明细 和 休假明细 是否存在相同的考勤项。
     *
     * @param attDetails 表示考勤明细数据。
     * @param qtDetail   表示休假明细数据。
     * @return true 表示两者都不为空，且存在 相同的考勤项。 false 表示任一为空，或不存在相同的考勤项。
     */
    private boolean overlapCheck(List<AttDetailsDto> attDetails, List<AttDetailsDto> qtDetail) {
        // A file with rows of only one kind cannot overlap, so the check needs both lists, which
        // arrive as null when the grouping maps have no entry for the file.
        if (WTCCollections.isEmpty(attDetails) || WTCCollections.isEmpty(qtDetail)) {
            return false;
        }

        // The attendance rows' item ids are collected once, and the first leave row whose item is
        // among them decides the result. For example, attendance items {101, 102} and leave items
        // {103, 102} return true on 102.
        Set<Long> attItems = attDetails.stream().map(AttDetailsDto::getAttItemId).collect(Collectors.toSet());
        for (AttDetailsDto dto : qtDetail) {
            if (attItems.contains(dto.getAttItemId())) {
                DynamicObject attItem = attItemMap.get(dto.getAttItemId());
                if (null != attItem) {
                    // Stored in the shared field that getAttItemName returns, so after a run it
                    // holds the item of the last file that failed this check; it is not reset
                    // between files.
                    attItemName = attItem.getString("attitemld.name");
                }
                return true;
            }
        }

        return false;
    }

    /**
     * 判断所有记录是否都为空。
     * @param attDetails 记录列表
     * @return true 表示都为空。 false 表示至少一个不为空。
     */
    private boolean isEmpty(List<AttDetailsDto>... attDetails) {
        // Lists come straight from map lookups, so a file with no rows of a kind passes null here.
        for (List<AttDetailsDto> detail : attDetails) {
            if (WTCCollections.isNotEmpty(detail)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 过滤 已打上封存标识的数据。
     *
     * @return 已打上封存标识的数据。
     */
    private List<AttDetailsDto> filterDetails(AttFileGroupDto attFileGroupDto, List<AttDetailsDto> attDetails) {
        // Only rows flagged isStorage survive. With 5 rows of which 3 are flagged, batch mode
        // returns the 3 rows, while non-batch mode sets sealError and returns an empty list.
        List<AttDetailsDto> filterDetails = attDetails.stream().filter(AttDetailsDto::isStorage).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(filterDetails)) {
            // When no row is flagged, the error status is set on the group itself; the caller sees
            // it through isSuccess and must not look only at the returned list.
            attFileGroupDto.setMsgWithStatus(this.allSealError(), 2);
            return Collections.emptyList();
        }
        if (!isBatchGeneration && filterDetails.size() != attDetails.size()) {
            attFileGroupDto.setMsgWithStatus(this.sealError(), 2);
            return Collections.emptyList();
        }
        return filterDetails;
    }

    /**
     * 考勤数据和休假数据合并。
     *
     * @param attDetails 表示考勤数据。
     * @param qtDetails  表示休假数据。
     */
    private List<AttDetailsDto> mergeData(List<AttDetailsDto> attDetails, List<AttDetailsDto> qtDetails) {
        // Leave rows are appended into the attendance list passed in, changing the caller's list.
        if (WTCCollections.isNotEmpty(attDetails)) {
            if (WTCCollections.isNotEmpty(qtDetails)) {
                attDetails.addAll(qtDetails);
            }
            return attDetails;
        }
        return qtDetails;
    }

    /**
     * 考勤数据，休假数据，累积合并，合并。
     *
     * @param attDetails 表示考勤明细数据。
     * @return 数据都为空的话，返回空列表。 只要有一种数据有值，则导出。要么合并，要么单个结果。
     */
    private List<AttDetailsDto> mergeAllData(List<AttDetailsDto>... attDetails) {
        // The capacity is the number of lists, not rows; the lists are joined in argument order
        // and null or empty ones are skipped.
        List<AttDetailsDto> detailsDtos = new ArrayList<>(attDetails.length);

        for (List<AttDetailsDto> dtos : attDetails) {
            if (WTCCollections.isNotEmpty(dtos)) {
                detailsDtos.addAll(dtos);
            }
        }
        return detailsDtos;
    }

    /**
     * 获取 考勤明细数据。
     *
     * @return 考勤明细数据。
     */
    private List<AttDetailsDto> getAttDataInfo() {
        List<AttDetailsDto> attRecordData;
        try (Span initSpan = TaskTracer.newSpan(IntegrationKDString.spanAttRecordQuery())) {
            // No normal items means the record service has nothing to query, so no span work is
            // done.
            if (WTCCollections.isEmpty(normalAttItemIds)) {
                return Collections.emptyList();
            }
            // "A" reads raw records and post-processes them per day, and "B" reads period sums;
            // any other source yields no attendance rows at all.
            if ("A".equals(dataSource)) {
                attRecordData = attRecordService.getAttRecordData();
                // The false flag makes any row on or after a file's stop date mark the whole file
                // as failed, instead of rebinding it the way leave rows are.
                this.recordBeforeOperate(attRecordData, false);
                return attRecordData;
            } else if ("B".equals(dataSource)) {
                List<AttDetailsDto> attPeriodSumData = attRecordService.getAttPeriodSumData();
                this.periodSumBeforeOperate(attPeriodSumData);
                return attPeriodSumData;
            }
            return Collections.emptyList();
        }
    }

    private List<AttDetailsDto> getAccmtDataInfo() {
        if (WTCCollections.isEmpty(accmtAttItemIds)) {
            return Collections.emptyList();
        }
        List<AttDetailsDto> accmtData;
        // Unlike the attendance query, any source other than "A" falls through to the latest
        // accumulation records, so an unknown source still returns accumulation data.
        if ("A".equals(dataSource)) {
            if (this.isSumComp) {
                // 明细源数据，合计值返回 取最新版本累计数据。
                accmtData = accmtDataService.getAccmtRecordLatest();
            } else {
                // 明细源数据明细返回，取累计明细数据。
                accmtData = accmtDataService.getAccmtRecordData();
            }
        } else {
            // 周期合计值数据，合计值返回 取最新版本累计数据。
            accmtData = accmtDataService.getAccmtRecordLatest();
        }
        // Accumulation rows go through the same stop handling as attendance rows, so a stopped
        // accumulation row also puts its file in the fail set.
        recordBeforeOperate(accmtData,false);
        return accmtData;
    }

    /**
     * 考勤周期汇总数据，设置计薪标识和结算信息。
     *
     * @param attPeriodSumData 表示考勤周期汇总的数据。
     */
    private void periodSumBeforeOperate(List<AttDetailsDto> attPeriodSumData) {
        if (WTCCollections.isNotEmpty(attPeriodSumData)) {
            for (AttDetailsDto attDetailsDto : attPeriodSumData) {
                // Period rows are matched to a state entry by their period key, not by date,
                // because a sum row has no single owning day.
                PerAttPeriodAndStateInfo periodAndStateInfo = this.getPeriodAndStateInfo(attDetailsDto.getAttFileBoId());
                // A row whose file has no period info, or whose period is not found, is only
                // logged; it stays in the result without a pay flag or settlement info.
                if (null == periodAndStateInfo) {
                    LOG.warn("AttDataGenServiceImpl_getTargetPerAttPeriod_null_version_{}_boId_{}", this.getVersion(), attDetailsDto.getAttFileBoId());
                    continue;
                }
                // 根据取数区间结束，设置是计薪还是停止核算。
                attDetailsDto.setIsAccount(attDetailsDto.getSumEndDate(), periodAndStateInfo.getStorageTo());
                AttStateInfo attStateInfo = this.getTargetPerAttPeriod(periodAndStateInfo.getAttStateInfoList(), attDetailsDto.getAttPerAttPeriodPk());
                if (null == attStateInfo) {
                    LOG.warn("AttDataGenServiceImpl_getTargetPerAttPeriod_null_version_{}_boId_{}_ownDate_{}", this.getVersion(), attDetailsDto.getAttFileBoId(), attDetailsDto.getOwnDate());
                    continue;
                }
                attDetailsDto.setSettleInfoId(attStateInfo.getId());
                attDetailsDto.setStorageDate(attStateInfo.getStorageTime());
            }
        }
    }

    /**
     * 获取休假数据。
     *
     * @return 休假数据结果。
     */
    private List<AttDetailsDto> getQtDataInfo() {
        List<AttDetailsDto> qtDataInfo;
        try (Span initSpan = TaskTracer.newSpan(IntegrationKDString.spanQtRecordQuery())) {
            // Leave data is queried only when the rule enables it and normal items exist, because
            // the leave service was built with the normal item ids.
            if (isSendQtData) {
                if (WTCCollections.isEmpty(normalAttItemIds)) {
                    return Collections.emptyList();
                }
                qtDataInfo = qtDataService.getQtDataInfo();
                this.recordBeforeOperate(qtDataInfo, true);
                return qtDataInfo;
            }
            return Collections.emptyList();
        }
    }

    /**
     * 针对各个结果数据，数据查询后的按明细和合计在进行下一层的区分前，对单条数据进行的二次过滤 和 二次加工。
     *
     * @param dataInfo  表示要过滤和加工的数据。
     * @param isQtData  true 表示休假是否停发的数据。false 表示考勤是否停发的数据。
     */
    private void recordBeforeOperate(List<AttDetailsDto> dataInfo, boolean isQtData) {
        if (WTCCollections.isEmpty(dataInfo)) {
            return;
        }
        // Stop info is keyed by file boid; the dates below are compared from the start of each
        // day, so a row owned on the stop date itself counts as stopped.
        Map<Long, DynamicObject> attStopFileMap = getAttStopFileMap();
        for (AttDetailsDto attDetailsDto : dataInfo) {
            // 获取停发的考勤档案
            DynamicObject stopAttFile = attStopFileMap.get(attDetailsDto.getAttFileBoId());

            // 归属日期不早于停发日期的数据，在这里进行二次过滤。
            if (null != stopAttFile && WTCDateUtils.getDayBegin(stopAttFile.getDate("bsed")).getTime() <= WTCDateUtils.getDayBegin(attDetailsDto.getOwnDate()).getTime()) {
                //停发处理逻辑
                if (isQtData) {
                    // Stopped leave rows are kept but moved onto the period containing the day
                    // before the stop date. For example, with a stop date of the 10th and a row
                    // owned on the 15th, the state entry is looked up for the 9th.
                    PerAttPeriodAndStateInfo periodAndStateInfo = this.getPeriodAndStateInfo(attDetailsDto.getAttFileBoId());
                    if (null == periodAndStateInfo) {
                        LOG.warn("AttDataGenServiceImpl_getTargetPerAttPeriod_null_version_{}_boid_{}_ownDate_{}", getVersion(), attDetailsDto.getAttFileBoId(), attDetailsDto.getOwnDate());
                        // When period info is missing for a stopped leave row, the whole file is
                        // marked failed, not just this row.
                        getFailBoIds().add(attDetailsDto.getAttFileBoId());
                        continue;
                    }
                    AttStateInfo attStateInfo = this.getTargetPerAttPeriod(periodAndStateInfo.getAttStateInfoList(), WTCDateUtils.addDays(stopAttFile.getDate("bsed"), -1));
                    if (null == attStateInfo) {
                        LOG.warn("AttDataGenServiceImpl_attStateInfo_null_version_{}_boid_{}_ownDate_{}", getVersion(), attDetailsDto.getAttFileBoId(), attDetailsDto.getOwnDate());
                        getFailBoIds().add(attDetailsDto.getAttFileBoId());
                        continue;
                    }

                    PerAttPeriod attPeriod = attStateInfo.getPerAttPeriod();
                    // 设置薪酬计算标识
                    attDetailsDto.setIsAccount(attPeriod.getPerAttEndDate(), periodAndStateInfo.getStorageTo());

                    // 绑定考勤期间
                    attDetailsDto.setAttPerAttPeriodPk(attPeriod.getPrimaryId());
                    // In detail mode a stopped leave row collapses onto the last day of the period
                    // before the stop, rather than onto its own date.
                    if ("A".equals(dataSource) && !isSumComp) {
                        // 明细源数据明细返回
                        attDetailsDto.setSumBeginDate(attPeriod.getPerAttEndDate());
                        attDetailsDto.setSumEndDate(attPeriod.getPerAttEndDate());
                    } else {
                        // 周期合计值数据, 或 明细源, 合计值返回。
                        attDetailsDto.setSumBeginDate(attPeriod.getPerAttBeginDate());
                        attDetailsDto.setSumEndDate(attPeriod.getPerAttEndDate());
                    }
                    // 设置结算信息
                    attDetailsDto.setSettleInfoId(attStateInfo.getId());
                    attDetailsDto.setStorageDate(attStateInfo.getStorageTime());
                    // 绑定考勤档案ID
                    attDetailsDto.setAttFileId(attPeriod.getFileId());
                    // 格式处理
                    attDetailsDto.setValue(scale(attDetailsDto.getValue(), attDetailsDto.getDataAccuracy(), attDetailsDto.getPrecisionTail()));
                    // 标记为停发数据
                    attDetailsDto.setStopData(true);
                    continue;
                }
                // Stopped attendance or accumulation rows are not rebound; the file goes into the
                // fail set, and getDataInfo later rejects the whole file with the stop message.
                getFailBoIds().add(attDetailsDto.getAttFileBoId());
                continue;
            }

            // 非停发数据处理
            PerAttPeriodAndStateInfo periodAndStateInfo = this.getPeriodAndStateInfo(attDetailsDto.getAttFileBoId());
            if (null == periodAndStateInfo) {
                LOG.warn("AttDataGenServiceImpl_getTargetPerAttPeriod_null_version_{}_boId_{}", getVersion(), attDetailsDto.getAttFileBoId());
                continue;
            }
            // For non-stopped rows the pay flag is decided from the owning day compared with the
            // storage limit.
            attDetailsDto.setIsAccount(attDetailsDto.getOwnDate(), periodAndStateInfo.getStorageTo());
            AttStateInfo attStateInfo = this.getTargetPerAttPeriod(periodAndStateInfo.getAttStateInfoList(), attDetailsDto.getOwnDate());
            if (null == attStateInfo) {
                LOG.warn("AttDataGenServiceImpl_getTargetPerAttPeriod_null_version_{}_boid_{}_ownDate_{}", getVersion(), attDetailsDto.getAttFileBoId(), attDetailsDto.getOwnDate());
                continue;
            }
            PerAttPeriod attPeriod = attStateInfo.getPerAttPeriod();
            // 绑定考勤期间
            attDetailsDto.setAttPerAttPeriodPk(attPeriod.getPrimaryId());
            // Detail mode sets the sum range to the single owning day; the other modes widen it to
            // the whole matched period.
            if ("A".equals(dataSource) && !isSumComp) {
                // 明细源数据明细返回
                attDetailsDto.setSumBeginDate(attDetailsDto.getOwnDate());
                attDetailsDto.setSumEndDate(attDetailsDto.getOwnDate());
            } else {
                // 周期合计值数据, 或 明细源, 合计值返回。
                attDetailsDto.setSumBeginDate(attPeriod.getPerAttBeginDate());
                attDetailsDto.setSumEndDate(attPeriod.getPerAttEndDate());
            }
            // 设置结算信息
            attDetailsDto.setSettleInfoId(attStateInfo.getId());
            attDetailsDto.setStorageDate(attStateInfo.getStorageTime());
            // Only leave rows get the file version id from the period here; attendance rows keep
            // whatever the query set.
            if (isQtData) {
                // 绑定考勤档案ID
                attDetailsDto.setAttFileId(attPeriod.getFileId());
            }
        }
    }

    /**
     * 获取返回数据，主入口。
     */
    private List<AttFileGroupDto> getDataInfo() {
        List<AttFileGroupDto> groupDtoList = Lists.newArrayListWithExpectedSize(this.attFileBoIds.size());

        // 生成考勤明细数据
        List<AttDetailsDto> attDetailsLists = getAttDataInfo();

        // 查询累积项明细
        List<AttDetailsDto> accmtDetailsLists = getAccmtDataInfo();

        // 生成休假明细数据
        List<AttDetailsDto> qtDataInfo = getQtDataInfo();

        Set<Long> discardAttFileBoIds = this.getDiscardAttFileBoIds();

        // groupingBy needs a non-null boid on every row; files without rows get no map entry, and
        // the lookups below return null for them.
        Map<Long, List<AttDetailsDto>> attDetailMap = attDetailsLists.stream().collect(Collectors.groupingBy(AttDetailsDto::getAttFileBoId));
        Map<Long, List<AttDetailsDto>> accmtDetailMap = accmtDetailsLists.stream().collect(Collectors.groupingBy(AttDetailsDto::getAttFileBoId));
        Map<Long, List<AttDetailsDto>> qtDetailMap = qtDataInfo.stream().collect(Collectors.groupingBy(AttDetailsDto::getAttFileBoId));

        // 根据考勤档案boId 进行分组，并分别校验。
        for (Long attFileBoId : this.attFileBoIds) {
            AttFileGroupDto attFileGroupDto = new AttFileGroupDto();
            attFileGroupDto.setAttfileid(attFileBoId);

            // 校验废弃
            if (discardAttFileBoIds.contains(attFileBoId)) {
                attFileGroupDto.setMsgWithStatus(this.attFileDiscardError(), 2);
                groupDtoList.add(attFileGroupDto);
                continue;
            }

            // 全部停发校验
            if (this.getFailBoIds().contains(attFileBoId)) {
                Map<Long, DynamicObject> attStopFileMap = this.getAttStopFileMap();
                DynamicObject attFile = attStopFileMap.get(attFileBoId);
                // Relies on a stop record existing for every id in the fail set, so that its bsed
                // date can go into the message.
                attFileGroupDto.setMsgWithStatus(this.stopError(attFile.getDate("bsed")), 2);
                groupDtoList.add(attFileGroupDto);
                continue;
            }

            List<AttDetailsDto> attDetails = attDetailMap.get(attFileBoId);
            List<AttDetailsDto> accmtDetails = accmtDetailMap.get(attFileBoId);
            List<AttDetailsDto> qtDetails = qtDetailMap.get(attFileBoId);

            // 无结果校验，所有明细数据为空。
            if (isEmpty(attDetails, accmtDetails, qtDetails)) {
                attFileGroupDto.setMsgWithStatus(this.notResultError(), 2);
                groupDtoList.add(attFileGroupDto);
                continue;
            }

            // 校验休假与集成项是否有重复的项目
            if (overlapCheck(attDetails, qtDetails)) {
                attFileGroupDto.setMsgWithStatus(this.overlapError(), 2);
                groupDtoList.add(attFileGroupDto);
                continue;
            }

            // 考勤明细、休假明细与累积项明细数据合并
            List<AttDetailsDto> allDetails = this.mergeAllData(attDetails, qtDetails, accmtDetails);

            List<AttDetailsDto> filterDetails = this.filterDetails(attFileGroupDto, allDetails);
            // filterDetails reports a failure by setting status on the group, so both the status
            // and an empty result have to be checked.
            if (!attFileGroupDto.isSuccess() || WTCCollections.isEmpty(filterDetails)) {
                groupDtoList.add(attFileGroupDto);
                continue;
            }

            // 明细得到合并行
            attFileGroupDto.setStatus(1);
            attFileGroupDto.setAttDetails(this.dataOperate(filterDetails));
            groupDtoList.add(attFileGroupDto);
        }

        return groupDtoList;
    }

    private List<AttDetailsDto> dataOperate(List<AttDetailsDto> filterDetails) {
        List<AttDetailsDto> res = Lists.newArrayListWithExpectedSize(10);
        if (WTCCollections.isEmpty(filterDetails)) {
            return res;
        }

        //查询停发数据
        List<AttDetailsDto> stopData = filterDetails.stream().filter(AttDetailsDto::isStopData).collect(Collectors.toList());
        if (WTCCollections.isNotEmpty(stopData)) {
            res.addAll(stopData);
        }
        //查询非停发数据
        List<AttDetailsDto> detailsData = filterDetails.stream().filter(data -> !data.isStopData()).collect(Collectors.toList());
        if (WTCCollections.isEmpty(detailsData)) {
            return res;
        }
        //查询非累积项数据
        List<AttDetailsDto> normalDetails = detailsData.stream().filter(data -> !data.isAccmulation()).collect(Collectors.toList());
        processNormalDetailDataList( res,normalDetails);
        //查询累积项数据
        List<AttDetailsDto> accmtDetails = detailsData.stream().filter(AttDetailsDto::isAccmulation).collect(Collectors.toList());
        processAccmtDetailDataList(res,accmtDetails);
        return res;
    }

    private void processNormalDetailDataList( List<AttDetailsDto> res, List<AttDetailsDto> normalDetails) {
        if (WTCCollections.isEmpty(normalDetails)) {
            return;
        }
        // The detail source either sums the rows or keeps one row per day depending on isSumComp,
        // and "B" sums by period; any other source adds nothing, so those rows are dropped.
        if ("A".equals(dataSource)) {
            if (this.isSumComp) {
                // 明细源合计值返回, 合并所有数据。
                res.addAll(this.attFileVIdSumValue(normalDetails));
            } else {
                // 明细源数据明细返回
                res.addAll(this.detailOperate(normalDetails));
            }
        } else if ("B".equals(dataSource)) {
            // 周期合计值返回, 合并所有数据。
            res.addAll(this.periodSumValue(normalDetails));
        }
    }


    private void processAccmtDetailDataList( List<AttDetailsDto> res, List<AttDetailsDto> accmtDetails) {
        if (WTCCollections.isEmpty(accmtDetails)) {
            return;
        }
        if ("A".equals(dataSource)) {
            if (isSumComp) {
                // 累积项明细源合计值，直接返回接口
                for (AttDetailsDto dto : accmtDetails) {
                    // Accumulation sums are not merged again; each row's range is reset to its
                    // actual accumulation begin and end dates and its value is rounded.
                    dto.setSumBeginDate(dto.fetchActualAccmtBeginDate());
                    dto.setSumEndDate(dto.fetchActualAccmtEndDate());
                    dto.setValue(scale(dto.getValue(), dto.getDataAccuracy(), dto.getPrecisionTail()));
                }
                res.addAll(accmtDetails);
            } else {
                // 明细源数据明细返回
                res.addAll(this.detailOperate(accmtDetails));
            }
        } else if ("B".equals(dataSource)) {
            //累积项周期合计值返回, 合并所有数据。
            for (AttDetailsDto dto : accmtDetails) {
                dto.setSumBeginDate(dto.fetchActualAccmtBeginDate());
                dto.setSumEndDate(dto.fetchActualAccmtEndDate());
                dto.setValue(scale(dto.getValue(), dto.getDataAccuracy(), dto.getPrecisionTail()));
            }
            res.addAll(accmtDetails);
        }
    }

    private List<AttDetailsDto> detailOperate(List<AttDetailsDto> filterDetails) {
        for (AttDetailsDto attDetailsDto : filterDetails) {
            // Changes the rows in place and returns the same list: the range becomes the single
            // owning day, and the value is rounded using the row's own accuracy and tail settings.
            attDetailsDto.setSumBeginDate(attDetailsDto.getOwnDate());
            attDetailsDto.setSumEndDate(attDetailsDto.getOwnDate());
            attDetailsDto.setValue(scale(attDetailsDto.getValue(), attDetailsDto.getDataAccuracy(), attDetailsDto.getPrecisionTail()));
        }
        return filterDetails;
    }
}
