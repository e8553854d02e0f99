/*
 * Collects attendance detail rows for a set of attendance files in one attendance period and rolls
 * them up into summary rows. Subclasses supply the file boIds, the period id, the names used in
 * messages and the period dates. The base class lazily queries the authorised files once:
 * normal-attendance files within the period, then stopped-attendance files. Every other view (by
 * version id, stopped files by boId, per-file period state) is derived from that one list and
 * cached. The caches are filled on first use and never refreshed, so whatever the abstract getters
 * return at that moment fixes them for the instance.
 */
package kd.wtc.wtis.business.attdata.service;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.business.web.attperiod.PerAttPeriodQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.period.PerAttPeriod;
import kd.wtc.wtbs.common.model.period.PerAttPeriodAndStateInfo;
import kd.wtc.wtbs.common.model.period.PerAttPeriodQueryParam;
import kd.wtc.wtbs.common.model.wtteinfo.AttStateInfo;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.common.model.AttDetailsDto;
import kd.wtc.wtis.enums.AttDataTypeEnum;

public abstract class AbsAttDataGenService implements IAttDataGenService {

    /**
     * 有权限的员工档案，信息结构：Map<id,dynamicObject>
     */
    private Map<Long, DynamicObject> attFileAuthMap;

    /**
     * 有权限的员工档案，信息结构：List<dynamicObject>
     */
    private List<DynamicObject> attFileAuthList;

    /**
     * 员工考勤月表信息, 信息结构：Map<AttFileBoId,PerAttPeriodAndStateInfo>
     */
    private Map<Long, PerAttPeriodAndStateInfo> perAttPeriodInfoMap;

    /**
     * 处理失败的员工档案boId
     */
    private Set<Long> failBoIds;

    /**
     * 停止考勤的员工档案
     */
    private Map<Long, DynamicObject> attStopFileMap;

    /**
     * 获取考勤期间的实体
     */
    protected Map<Long, PerAttPeriodAndStateInfo> getPerAttPeriodInfoMap() {
        // Filled on the first call and reused afterwards, so a later change in getAttFileBoIds or
        // getPeriodId is not reflected.
        if (null == perAttPeriodInfoMap) {
            perAttPeriodInfoMap = queryPerAttPeriodInfoMap();
        }
        return perAttPeriodInfoMap;
    }

    /**
     * 获取默认要处理的所有的有权限的员工档案信息
     */
    protected List<DynamicObject> getAuthAttFileList() {
        // Runs the two remote queries in queryAuthAttFile only once per instance; every derived
        // view below reads from this list.
        if (null == attFileAuthList) {
            attFileAuthList = queryAuthAttFile();
        }
        return attFileAuthList;
    }

    /**
     * 获取默认要处理的所有的有权限但标记了作废不可用的员工档案id
     */
    protected Set<Long> getDiscardAttFileBoIds() {
        List<DynamicObject> authAttFileList = getAuthAttFileList();
        // The query only admits usablestatus "0" or "-1", so this keeps the boIds of "-1" files.
        // It is the complement of getAuthAttFileBoIds, and the set merges several versions of one
        // file into one boId.
        return authAttFileList.stream().filter(attFile -> !WTCStringUtils.equals(attFile.getString("usablestatus"), "0"))
                .map(attFile -> attFile.getLong("boid")).collect(Collectors.toSet());
    }

    /**
     * 获取默认要处理的所有的有权限员工档案停止考勤信息
     */
    protected Map<Long, DynamicObject> getAttStopFileMap() {
        // Lazily built from the authorised list, keeping only files whose atttag.attendstatus
        // equals the ATT_STOP code.
        if (null == attStopFileMap) {
            List<DynamicObject> authAttFileList = getAuthAttFileList();
            // Keyed by boid. When a file has several stopped versions, the merge keeps the one met
            // first in the list.
            attStopFileMap = authAttFileList.stream()
                    .filter(attFile -> AttStatusEnum.ATT_STOP.getCode().equals(attFile.getString("atttag.attendstatus")))
                    .collect(Collectors.toMap(attFile -> attFile.getLong("boid"), Function.identity(), (key1, key2) -> key1));
        }
        return attStopFileMap;
    }

    /**
     * 获取有权限的有效员工档案
     */
    protected Map<Long, DynamicObject> getAuthAttFileMap() {
        // Keyed by the version "id", not the boid, so getAttFileStartDate and getAttFileEndDate
        // expect version ids. Duplicate ids keep the first entry.
        if (null == attFileAuthMap) {
            List<DynamicObject> authAttFileList = getAuthAttFileList();
            attFileAuthMap = authAttFileList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), Function.identity(), (key1, key2) -> key1));
        }
        return attFileAuthMap;
    }

    /**
     * 获取有权限的员工档案
     */
    private List<DynamicObject> queryAuthAttFile() {
        // The result holds normal files first and stopped files second. The maps built from it
        // keep the first duplicate, so this order decides which row wins.
        List<DynamicObject> resAttFileList = Lists.newArrayListWithExpectedSize(10);
        //考勤周期内考勤正常的档案
        AttFileF7QueryParam attFileQueryParam = new AttFileF7QueryParam(false);
        // Limited to the subclass's boIds and to the period start and end dates, with org
        // authorisation checked against the attfile field of the wtis_payattdatainfo form.
        attFileQueryParam.setSetBoIds(getAttFileBoIds());
        attFileQueryParam.setBeCurrent(Boolean.FALSE);
        attFileQueryParam.setOrgAuthCheck(true);
        attFileQueryParam.setAppId("wtte");
        attFileQueryParam.setFormId("wtis_payattdatainfo");
        attFileQueryParam.setPermField("attfile");
        attFileQueryParam.setStartDate(getPeriodStartDate());
        attFileQueryParam.setEndDate(getPeriodEndDate());
        attFileQueryParam.setAttStatus(AttStatusEnum.ATT_NORMAL);
        attFileQueryParam.setUsableStatus(Sets.newHashSet("0", "-1"));
        List<DynamicObject> attFileDyList = AttFileQueryServiceImpl.getInstance().queryAttFilesByCustomAuth(attFileQueryParam);
        if (WTCCollections.isNotEmpty(attFileDyList)) {
            resAttFileList.addAll(attFileDyList);
        }
        //停止考勤的档案
        AttFileF7QueryParam attFileQuery = new AttFileF7QueryParam(false);
        attFileQuery.setSetBoIds(getAttFileBoIds());
        attFileQuery.setBeCurrent(Boolean.FALSE);
        attFileQuery.setOrgAuthCheck(true);
        attFileQuery.setAppId("wtte");
        attFileQuery.setFormId("wtis_payattdatainfo");
        attFileQuery.setPermField("attfile");
        attFileQuery.setAttStatus(AttStatusEnum.ATT_STOP);
        attFileQuery.setUsableStatus(Sets.newHashSet("0", "-1"));
        List<DynamicObject> stopAttFileList = AttFileQueryServiceImpl.getInstance().queryAttFilesByCustomAuth(attFileQuery);
        if (WTCCollections.isNotEmpty(stopAttFileList)) {
            resAttFileList.addAll(stopAttFileList);
        }
        return resAttFileList;
    }

    /**
     * 员工档案开始时间，档案不在有权限列表中时取考勤周期的开始时间
     */
    protected Date getAttFileStartDate(Long attFileVid) {
        // Falls back to the period start when the version id is not among the authorised files.
        DynamicObject attFileInfo = getAuthAttFileMap().get(attFileVid);
        if (null == attFileInfo) {
            return getPeriodStartDate();
        }
        return attFileInfo.getDate("bsed");
    }

    /**
     * 员工档案结束时间，档案不在有权限列表中时取考勤周期的结束时间
     */
    protected Date getAttFileEndDate(Long attFileVid) {
        DynamicObject attFileInfo = getAuthAttFileMap().get(attFileVid);
        if (null == attFileInfo) {
            return getPeriodEndDate();
        }
        //停止考勤的档案直接取版本结束日期
        if (WTCStringUtils.equals(AttStatusEnum.ATT_STOP.getCode(), attFileInfo.getString("atttag.attendstatus"))) {
            return attFileInfo.getDate("bsled");
        }
        return WTCDateUtils.getMinDate(attFileInfo.getDate("bsled"), attFileInfo.getDate("enddate"));
    }

    /**
     * 获取除了不可用的档案员工id
     */
    protected Set<Long> getAuthAttFileBoIds() {
        // Only usablestatus "0" passes, so files marked "-1" are left out. The set merges
        // duplicate boIds from several versions.
        List<DynamicObject> authAttFileList = getAuthAttFileList();
        return authAttFileList.stream().filter(attFile -> WTCStringUtils.equals(attFile.getString("usablestatus"), "0"))
                .map(attFile -> attFile.getLong("boid")).collect(Collectors.toSet());
    }

    /**
     * 查询考勤月
     */
    private Map<Long, PerAttPeriodAndStateInfo> queryPerAttPeriodInfoMap() {
        // Two lookups. The first finds all subclass boIds by the period id. The second finds
        // stopped files by a date range, since their period can lie outside this one.
        Set<Long> attFileBoIds = getAttFileBoIds();
        Map<Long, PerAttPeriodAndStateInfo> result = Maps.newHashMapWithExpectedSize(attFileBoIds.size());
        PerAttPeriodQueryParam queryParam = new PerAttPeriodQueryParam();
        queryParam.setAttFileBoIdSet(attFileBoIds);
        queryParam.setPeriodIdSet(Sets.newHashSet(getPeriodId()));
        List<PerAttPeriodAndStateInfo> listInfo = PerAttPeriodQueryServiceImpl.getInstance().queryPerAttPeriodAndStateInfo(queryParam);
        if (WTCCollections.isNotEmpty(listInfo)) {
            Map<Long, PerAttPeriodAndStateInfo> attFileMap = listInfo.stream()
                    .collect(Collectors.toMap(PerAttPeriodAndStateInfo::getAttFileBoID, Function.identity(), (v1, v2) -> v1));
            result.putAll(attFileMap);
        }
        //查询停止考勤的员工档案所在周期 + 考勤周期的考勤月表信息
        Map<Long, DynamicObject> attStopFileMap = getAttStopFileMap();
        if (WTCCollections.isNotEmpty(attStopFileMap)) {
            // The range is bounded by the earliest and latest version start date (bsed) of the
            // stopped files; null dates are skipped.
            Optional<Date> maxDate = attStopFileMap.values().stream().map(stopAttFile -> stopAttFile.getDate("bsed")).filter(Objects::nonNull).max(Date::compareTo);
            Optional<Date> min = attStopFileMap.values().stream().map(stopAttFile -> stopAttFile.getDate("bsed")).filter(Objects::nonNull).min(Date::compareTo);
            Date startDate = getPeriodStartDate();
            // If the earliest bsed lies before the period start, the start moves to one day before
            // it. Example: with a period of days 1 to 30 and a bsed of day -5, the start becomes
            // day -6.
            if (min.isPresent() && min.get().before(startDate)) {
                startDate = WTCDateUtils.addDays(min.get(), -1);
            }

            Date endDate = getPeriodEndDate();
            // The end is extended only when a stopped file's version start lies after the period
            // end; bsled is not considered here.
            if (maxDate.isPresent() && maxDate.get().after(endDate)) {
                endDate = maxDate.get();
            }
            queryParam = new PerAttPeriodQueryParam();
            queryParam.setAttFileBoIdSet(attStopFileMap.keySet());
            queryParam.setStartDate(startDate);
            queryParam.setEndDate(endDate);
            //获取停止考勤的员工档案信息
            List<PerAttPeriodAndStateInfo> stopInfo = PerAttPeriodQueryServiceImpl.getInstance().queryPerAttPeriodAndStateInfo(queryParam);
            if (WTCCollections.isNotEmpty(stopInfo)) {
                Map<Long, PerAttPeriodAndStateInfo> attFileMap = stopInfo.stream()
                        .collect(Collectors.toMap(PerAttPeriodAndStateInfo::getAttFileBoID, Function.identity(), (v1, v2) -> v1));
                // putAll overwrites entries from the period-id query, so stopped files take the
                // row found by the date-range query.
                result.putAll(attFileMap);
            }
        }
        return result;
    }

    /**
     * 获取期间状态
     */
    protected PerAttPeriodAndStateInfo getPeriodAndStateInfo(Long attFileBoId) {
        // Returns null when neither query produced a row for this boId.
        return getPerAttPeriodInfoMap().get(attFileBoId);
    }

    /**
     * 获取考勤月表最特定的一条数据
     *
     * @param perAttPeriods 考勤月表
     * @param targetDate    特定日期
     */
    protected AttStateInfo getTargetPerAttPeriod(List<AttStateInfo> perAttPeriods, Date targetDate) {
        // Returns the first entry whose period contains targetDate, with both ends inclusive. It
        // returns null for an empty list or when nothing matches. targetDate must be non-null.
        if (WTCCollections.isEmpty(perAttPeriods)) {
            return null;
        }
        //查询到特定日期所在的考勤期间
        for (AttStateInfo attStateInfo : perAttPeriods) {
            PerAttPeriod perAttPeriod = attStateInfo.getPerAttPeriod();
            if (targetDate.getTime() >= perAttPeriod.getPerAttBeginDate().getTime() &&
                    targetDate.getTime() <= perAttPeriod.getPerAttEndDate().getTime()) {
                return attStateInfo;
            }
        }
        return null;
    }

    /**
     * 获取考勤月表最特定的一条数据
     *
     * @param perAttPeriods  考勤月表
     * @param perAttPeriodId 考勤月表id
     */
    protected AttStateInfo getTargetPerAttPeriod(List<AttStateInfo> perAttPeriods, Long perAttPeriodId) {
        // Returns the first entry whose period primary id equals perAttPeriodId, or null for an
        // empty list or no match.
        if (WTCCollections.isEmpty(perAttPeriods)) {
            return null;
        }
        //查询到特定考勤期间id所在的考勤期间月表
        for (AttStateInfo attStateInfo : perAttPeriods) {
            PerAttPeriod perAttPeriod = attStateInfo.getPerAttPeriod();
            if (perAttPeriod.getPrimaryId().equals(perAttPeriodId)) {
                return attStateInfo;
            }
        }
        return null;
    }


    /**
     * 获取考勤档案id
     *
     * @param key 分组key，"-"前的首段为考勤档案id
     * @return Long
     */
    protected Long getAttFileId(String key) {
        // The key's first "-" segment is parsed as a Long: "123-ab" gives 123. A key without "-"
        // is parsed whole, and a non-numeric segment throws NumberFormatException.
        return Long.valueOf(key.split("-")[0]);
    }

    ///===============需子类实现获取===============

    /**
     * 获取考勤档案boId
     */
    public abstract Set<Long> getAttFileBoIds();

    /**
     * 获取考勤期间id
     */
    public abstract Long getPeriodId();

    public abstract String getAttPeriodName();

    public abstract String getAttItemName();

    public abstract Date getPeriodStartDate();

    public abstract Date getPeriodEndDate();

    /**
     * Message builders for subclasses. Each fills an IntegrationKDString template from the period
     * name, the item name or dates.
     */
    protected String allSealError() {
        return IntegrationKDString.allSealError(getAttPeriodName());
    }

    protected String sealError() {
        // Delegates to allSealError, so a subclass can override it to give a separate message.
        return allSealError();
    }

    protected String notResultError() {
        return IntegrationKDString.notResultError(getAttPeriodName());
    }

    protected String attFileDiscardError() {
        return IntegrationKDString.attFileDiscard();
    }

    protected String overlapError() {
        return IntegrationKDString.overlapError(getAttPeriodName(), getAttItemName());
    }

    protected String stopError(Date stopDate) {
        // Both dates are formatted as yyyy-MM-dd. The range runs from the period start to the
        // given stop date.
        return IntegrationKDString.stopError(getAttPeriodName(), WTCDateUtils.date2Str(getPeriodStartDate(), "yyyy-MM-dd"),
                WTCDateUtils.date2Str(stopDate, "yyyy-MM-dd"));
    }


    /**
     * precisionTail selects the rounding: "1" is half-up, "2" is down, "3" is up, and any other
     * value is half-up. With dataAccuracy 2, the value 1.235 gives 1.24, 1.23 and 1.24. The value
     * 1.231 with "3" gives 1.24. A null precisionTail or dataAccuracy throws NullPointerException.
     */
    protected BigDecimal scale(BigDecimal sumVal, Integer dataAccuracy, String precisionTail) {
        int roundingMode;
        switch (precisionTail) {
            case "1":
                roundingMode = BigDecimal.ROUND_HALF_UP;
                break;
            case "2":
                roundingMode = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                roundingMode = BigDecimal.ROUND_UP;
                break;
            default:
                roundingMode = BigDecimal.ROUND_HALF_UP;
                break;
        }
        return sumVal.setScale(dataAccuracy, roundingMode);
    }

    /**
     * 明细单元中：取获取所有员工档案的累计值,记录员工档案开始&结束日期、同步数据最敏日期
     *
     * @param attDetails attDetails
     */
    protected List<AttDetailsDto> attFileVIdSumValue(List<AttDetailsDto> attDetails) {
        // 1、根据考勤记录分组key分组
        Map<String, List<AttDetailsDto>> detailGroupMap = attDetails.stream().collect(Collectors.groupingBy(AttDetailsDto::attRecordGroupKey));
        // 2、累计
        List<AttDetailsDto> sumAttDetail = Lists.newArrayListWithExpectedSize(10);
        // One summary row per group of attRecordGroupKey. The output order follows HashMap
        // iteration, not input order.
        for (Map.Entry<String, List<AttDetailsDto>> entry : detailGroupMap.entrySet()) {
            // The key's first segment must be the version id, because it is looked up in
            // getAuthAttFileMap for the file's start and end dates.
            Long attFileId = getAttFileId(entry.getKey());
            List<AttDetailsDto> value = entry.getValue();
            //记录最敏日期
            Optional<Date> storageDateOp = value.stream().map(AttDetailsDto::getStorageDate).filter(Objects::nonNull).max(Comparator.comparing(Date::getTime));
            Date storageDate = null;
            if (storageDateOp.isPresent()) {
                storageDate = storageDateOp.get();
            }
            //保留相同的属性，求value值总和
            BigDecimal sumVal = BigDecimal.ZERO;
            // The group's first DTO is reused and mutated in place as the summary row. The other
            // DTOs are only read, and the rounding settings come from this first row.
            AttDetailsDto attDetailsDto = value.get(0);
            for (AttDetailsDto dto : value) {
                // A null value in any detail row throws NullPointerException.
                sumVal = sumVal.add(dto.getValue());
            }
            // 获取精度--舍入方式--小数位数
            sumVal = scale(sumVal, attDetailsDto.getDataAccuracy(), attDetailsDto.getPrecisionTail());
            // The own-date bounds below are read before this reused row's ownDate is cleared.
            // Clearing it first would drop that row's date from the bounds.
            attDetailsDto.setValue(sumVal);
            // 获取分组内明细的最大数据日期
            Optional<Date> maxOwnDate = value.stream().map(AttDetailsDto::getOwnDate).filter(Objects::nonNull).max(Comparator.naturalOrder());
            // 获取分组内明细的最小数据日期
            Optional<Date> minOwnDate = value.stream().map(AttDetailsDto::getOwnDate).filter(Objects::nonNull).min(Comparator.naturalOrder());
            // 明细汇总行的数据日期置空
            attDetailsDto.setOwnDate(null);
            // 汇总数据的数据类型，行记录-行求和
            if (AttDataTypeEnum.QT_RECORD.getCode().equals(attDetailsDto.getDataType())) {
                // Only the two record types are remapped to their row-sum types; any other data
                // type is kept as is.
                attDetailsDto.setDataType(AttDataTypeEnum.QT_RECORD_SUM.getCode());
            } else if (AttDataTypeEnum.ATT_RECORD.getCode().equals(attDetailsDto.getDataType())) {
                attDetailsDto.setDataType(AttDataTypeEnum.ATT_RECORD_SUM.getCode());
            }
            // 汇总数据的开始日期，取考勤周期开始日期与档案开始日期中的较大值
            Date sumBeginDate = WTCDateUtils.getMaxDate(getPeriodStartDate(), getAttFileStartDate(attFileId));
            // 存在早于汇总开始日期的明细数据时，以考勤周期开始日期为准
            if (minOwnDate.isPresent() && minOwnDate.get().compareTo(sumBeginDate) < 0) {
                // Example: with a period of days 1 to 30 and a file starting on day 10, the begin
                // date is day 10. If any detail is dated day 5, it falls back to day 1.
                sumBeginDate = getPeriodStartDate();
            }
            attDetailsDto.setSumBeginDate(sumBeginDate);
            // 汇总数据的结束日期
            Date sumEndDate = WTCDateUtils.getMinDate(getPeriodEndDate(), getAttFileEndDate(attFileId));
            // 存在晚于汇总结束日期的明细数据时，以考勤周期结束日期为准
            if (maxOwnDate.isPresent() && maxOwnDate.get().compareTo(sumEndDate) > 0) {
                // This mirrors the begin date. Example: with a file ending on day 20, the end date
                // is day 20 unless a detail lies after it, in which case it becomes the period
                // end.
                sumEndDate = getPeriodEndDate();
            }
            // 汇总结束日期
            attDetailsDto.setSumEndDate(sumEndDate);
            // 汇总数据的最敏日期，明细数据最敏日期中的最大值
            attDetailsDto.setStorageDate(storageDate);
            sumAttDetail.add(attDetailsDto);
        }
        return sumAttDetail;
    }

    /**
     * 明细单元中：按期间汇总分组key分组求和
     *
     * @param attDetails attDetails
     */
    protected List<AttDetailsDto> periodSumValue(List<AttDetailsDto> attDetails) {
        // Same summing and rounding as attFileVIdSumValue, but grouped by attPeriodSumGroupKey. No
        // begin, end or storage dates are set.
        Map<String, List<AttDetailsDto>> detailGroupMap = attDetails.stream().collect(
                Collectors.groupingBy(AttDetailsDto::attPeriodSumGroupKey));
        List<AttDetailsDto> sumAttDetail = Lists.newArrayListWithExpectedSize(detailGroupMap.size());
        for (Map.Entry<String, List<AttDetailsDto>> entry : detailGroupMap.entrySet()) {
            List<AttDetailsDto> value = entry.getValue();
            // The first DTO in each group is mutated in place and returned as the group's summary.
            AttDetailsDto attDetailsDto = value.get(0);
            BigDecimal sumVal = BigDecimal.ZERO;
            for (AttDetailsDto dto : value) {
                sumVal = sumVal.add(dto.getValue());
            }
            // 获取精度--舍入方式--小数位数
            sumVal = scale(sumVal, attDetailsDto.getDataAccuracy(), attDetailsDto.getPrecisionTail());
            attDetailsDto.setValue(sumVal);
            // 汇总行的数据日期置空
            attDetailsDto.setOwnDate(null);
            // 汇总数据的数据类型，行记录-期间求和
            if (AttDataTypeEnum.QT_RECORD.getCode().equals(attDetailsDto.getDataType())) {
                // Record types map to the period-sum types; other data types are left unchanged.
                attDetailsDto.setDataType(AttDataTypeEnum.QT_PERIOD_SUM.getCode());
            } else if (AttDataTypeEnum.ATT_RECORD.getCode().equals(attDetailsDto.getDataType())) {
                attDetailsDto.setDataType(AttDataTypeEnum.ATT_PERIOD_SUM.getCode());
            }
            sumAttDetail.add(attDetailsDto);
        }
        return sumAttDetail;
    }

    /**
     * 获取处理失败的员工档案boId集合
     */
    protected Set<Long> getFailBoIds() {
        // Created lazily as an empty mutable set that callers add failed boIds to. It is separate
        // from the boIds returned by getAttFileBoIds.
        if (null == failBoIds) {
            failBoIds = Sets.newHashSetWithExpectedSize(10);
        }
        return failBoIds;
    }

}
