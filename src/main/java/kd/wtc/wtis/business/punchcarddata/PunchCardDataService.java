/*
 * Synchronises raw punch-card records into sign-card data. A scheduled run collects the ids of
 * pending records, splits them into batches and hands each batch to a fixed thread pool, where
 * dealWithData processes the records. For each batch the code resolves the punching device and
 * matches an attendance file, first by employee number and then by card. It converts the punch
 * time to the device's time zone and sends all valid records in one call to the remote
 * batchImportSignCards service. Each record's status, attempt counter, reason and modify time are
 * updated in place, and the whole batch is then saved whether or not the import succeeded; status
 * "1" marks a failure, "2" a success, and records still at "0" are treated as unprocessed.
 */
package kd.wtc.wtis.business.punchcarddata;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.lang.WTCException;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.sign.SignCardDTO;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

public class PunchCardDataService {

    private static final Log LOG = LogFactory.getLog(PunchCardDataService.class);
    /**
     * Resource app identifier passed with every localized message key loaded through ResManager.
     */
    private static final String SYSTEM_TYPE = "wtc-wtis-business";
    /**
     * One thread per available processor plus one; for example, 8 processors give a pool of 9
     * threads, shared by every batch that dealWithTask submits.
     */
    static final int DEFAULT_POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1;
    static final int ENGINE_POOL_SIZE = DEFAULT_POOL_SIZE;
    static final String ENGINE_POOL_NAME = "ExecPunchCardPool";
    /**
     * Created once in the static block; if pool creation throws, the class fails to initialise
     * with a WTCException, so no instance can be used.
     */
    private static final ExecutorService EXECUTOR_SERVICE;
    /**
     * Batch size read from the project parameter when the bean is constructed, defaulting to 2000
     * ids per batch.
     */
    private final int MAX_NUMBER = WTCAppContextHelper.getProjectParams().getIntValue("kd.wtc.wtis.punchcard.batchSize", 2000);

    static {
        try {
            EXECUTOR_SERVICE = ThreadPools.newExecutorService(ENGINE_POOL_NAME, ENGINE_POOL_SIZE);
        } catch (Exception e) {
            throw new WTCException(e, ResManager.loadKDString("打卡数据同步线程池初始化异常。", "PunchCardDataService_6", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * Returns the application-context bean rather than a new object, so MAX_NUMBER carries the
     * bean's value.
     */
    public static PunchCardDataService getInstance() {
        return WTCAppContextHelper.getBean(PunchCardDataService.class);
    }

    /**
     * Scheduled entry point: fetches the ids of records due for synchronisation at the current
     * time and processes them asynchronously in batches. A null or empty id list ends the run
     * without submitting anything.
     */
    public void dealWithTask() {
        final Date curDate = new Date();
        LOG.info("PunchCardDataService.dealWithTask start, curDate={}", curDate);
        final List<Object> idList = PunchCardDataHelper.getInstance().getSynTaskDataIdList(curDate);
        if (idList == null || idList.isEmpty()) {
            LOG.info("PunchCardDataService.dealWithTask  idList.isEmpty()");
            return;
        }
        LOG.info("PunchCardDataService.dealWithTask idList={}", idList.size());
        // For example, 4500 ids with the default batch size give batches of 2000, 2000 and 500.
        List<List<Object>> partition = Lists.partition(idList, MAX_NUMBER);
        try {
            for (List<Object> list : partition) {
                // Each batch is loaded and processed on a pool thread; this method returns right
                // after submission without waiting, and the catch below covers only failures while
                // submitting.
                EXECUTOR_SERVICE.execute(() -> {
                    DynamicObject[] dynamicObjects = PunchCardDataHelper.getDataByIdListNew(list);
                    dealWithData(dynamicObjects);
                });
            }
        } catch (Exception e) {
            LOG.error("PunchCardDataService.dealWithTask error", e);
            throw new KDBizException(ResManager.loadKDString("打卡数据处理定时任务时出现错误。", "PunchCardDataService_12", SYSTEM_TYPE, new Object[0]));
        }
    }


    /**
     * Processes one batch in memory and saves it; the lookup maps are local to the call, so
     * batches on different pool threads do not share them.
     */
    public static void dealWithData(DynamicObject[] punchCardData) {
        LOG.info("PunchCardDataService.dealWithData start");
        Map<String, List<DynamicObject>> numberMap = Maps.newHashMapWithExpectedSize(punchCardData.length);
        Map<String, List<DynamicObject>> cardMap = Maps.newHashMapWithExpectedSize(punchCardData.length);
        Map<Long, String> attFileFidAndCardMap = Maps.newHashMapWithExpectedSize(punchCardData.length);
        // getInfo fills the three maps passed in and returns device records keyed by equipment
        // number; all lookups run once per batch, so checkData only reads from memory.
        Map<String, DynamicObject> equipmentMap = getInfo(punchCardData, numberMap, cardMap, attFileFidAndCardMap);
        Date modifyTime = new Date();
        List<SignCardDTO> list = Lists.newArrayListWithExpectedSize(punchCardData.length);
        List<DynamicObject> successDynList = Lists.newArrayListWithExpectedSize(punchCardData.length);
        if (LOG.isDebugEnabled()) {
            LOG.debug("filevid mapping card {}", SerializationUtils.toJsonString(attFileFidAndCardMap));
        }
        try {
            // checkData returns null for records it has already marked failed; only records that
            // produced a DTO enter both the import list and successDynList, which keeps the two
            // lists aligned.
            for (DynamicObject dy : punchCardData) {
                SignCardDTO signCard = checkData(dy, modifyTime, equipmentMap, numberMap, cardMap, attFileFidAndCardMap);
                if (signCard != null) {
                    list.add(signCard);
                    successDynList.add(dy);
                }

            }
            if (!CollectionUtils.isEmpty(list)) {
                LOG.info("sync punchcarddata to signcard start");
                // The returned map holds the ids of records the sign-card service rejected, with
                // their error text; a null or empty map means every submitted record was accepted.
                Map<Long, String> result = (Map<Long, String>) HRMServiceHelper.invokeBizService("wtc", "wtpm",
                        "ISignCardService", "batchImportSignCards", new Object[]{list});
                if (!CollectionUtils.isEmpty(result)) {
                    Set<Long> ids = result.keySet();
                    successDynList.forEach(dy -> {
                        if (ids.contains(dy.getLong("id"))) {
                            setFailDy(dy, result.get(dy.getLong("id")), modifyTime);
                        } else {
                            setSuccessDy(dy, modifyTime);
                        }
                    });
                } else {
                    successDynList.forEach(dy -> setSuccessDy(dy, modifyTime));
                }
            }
        } catch (Exception ex) {
            // Any exception in matching or in the remote call lands here; only records still at
            // status "0" are marked failed, so outcomes already written by checkData are kept.
            LOG.warn("PunchCardDataService_sync_punchcarddata_to_signcard error", ex);
            dealWithSyncError(punchCardData, modifyTime);
        }
        // 按参数决定原始打卡数据是否走单据标准保存操作
        Boolean byOpMethod = WTCAppContextHelper.getWTCParamWithProjectCompat().getBoolean("kd.wtc.wtpm.synccard.saveCardDataByOp", Boolean.FALSE);
        // The batch is saved on both paths even after an error, so the statuses, counters and
        // reasons written above are persisted; the operation path passes variables that skip the
        // right and data-permission checks.
        if (Boolean.TRUE.equals(byOpMethod)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
            operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
            OperationServiceHelper.executeOperate("save", "wtis_punchcarddata", punchCardData, operateOption);
        } else {
            PunchCardDataHelper.saveData(punchCardData);
        }
    }


    /**
     * Marks every record still at status "0" as failed with a generic retry message, incrementing
     * its attempt counter once through setFailDy.
     */
    private static void dealWithSyncError(DynamicObject[] punchCardData, Date modifyTime) {
        for (DynamicObject dy : punchCardData) {
            if (HRStringUtils.equals("0", dy.getString("status"))) {
                String msg = ResManager.loadKDString("系统错误，请稍后重试。", "PunchCardDataService_0", SYSTEM_TYPE, new Object[0]);
                setFailDy(dy, msg, modifyTime);
            }
        }
    }


    /**
     * 准备信息：设备、按工号和按卡号匹配的考勤档案，以及档案与卡号的对应关系
     */
    private static Map<String, DynamicObject> getInfo(DynamicObject[] punchCardData, Map<String, List<DynamicObject>> numberMap, Map<String, List<DynamicObject>> cardMap, Map<Long, String> attFileFidAndCardMap) {
        // Collects distinct equipment numbers, employee numbers and cards; empty numbers and cards
        // are left out, so they never enter the file queries.
        Set<String> equipNumberSet = Sets.newHashSetWithExpectedSize(punchCardData.length);
        Set<String> numberSet = Sets.newHashSetWithExpectedSize(punchCardData.length);
        Set<String> cardSet = Sets.newHashSetWithExpectedSize(punchCardData.length);
        for (DynamicObject dy : punchCardData) {
            equipNumberSet.add(dy.getString("equipnumber"));
            String number = dy.getString("number");
            if (HRStringUtils.isNotEmpty(number)) {
                numberSet.add(number);
            }
            String card = dy.getString("card");
            if (HRStringUtils.isNotEmpty(card)) {
                cardSet.add(dy.getString("card"));
            }
        }

        Map<String, DynamicObject> equipmentMap = PunchCardEquipmentHelper.getEquipmentList(equipNumberSet);
        if (WTCCollections.isNotEmpty(numberSet)) {
            getAttFileInfoByNumber(numberMap, numberSet);
        }
        // The ids of number-matched file versions join the schedule query so that their own card
        // is known, letting getMatchAttFile compare the punched card with the file's card.
        Set<Long> fileVidSet = numberMap.values().stream().flatMap(Collection::stream).map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());

        // The card-schedule query matches rows whose card appears in the batch or whose file
        // version was found by number, so one query serves both lookups.
        QFilter qFilter = new QFilter("card", "in", cardSet);
        if (WTCCollections.isNotEmpty(fileVidSet)) {
            qFilter.or(new QFilter("attfilevid", "in", fileVidSet));
        }
        AttFileScheduleQueryParam param = new AttFileScheduleQueryParam();
        param.setqFilter(qFilter);
        List<DynamicObject> cardScheduleDList = AttFileScheduleServiceImpl.getInstance().queryAttFileScheduleByList(AttFileScheduleConfig.CARD, param);

        // With no card schedules, cardMap and attFileFidAndCardMap stay empty and every later card
        // lookup fails.
        if (WTCCollections.isEmpty(cardScheduleDList)) {
            return equipmentMap;
        }
        DynamicObject[] cardDyArr = cardScheduleDList.toArray(new DynamicObject[0]);

        // Maps file version id to card; if one version has several schedule rows, the last row
        // read wins.
        Arrays.stream(cardDyArr).forEach(dy -> attFileFidAndCardMap.put(WTCDynamicObjectUtils.getBaseDataId(dy, "attfilevid"), dy.getString("card")));

        getAttFileInfoByCard(cardMap, cardDyArr);
        return equipmentMap;
    }

    /**
     * Turns card-schedule rows into cardMap, from card to the attendance file versions that own
     * it. Schedules are keyed by file bo id (attfileid.id), and files are queried by those bo ids
     * with non-current versions included, no permission check and normal attendance status only,
     * so any version can later be chosen by effective date. If two schedules share a bo id, the
     * card read last is used.
     */
    private static void getAttFileInfoByCard(Map<String, List<DynamicObject>> cardMap, DynamicObject[] cardDyArr) {
        Map<Long, String> idAndCardMap = Maps.newHashMapWithExpectedSize(cardDyArr.length);
        Set<Long> attFileIdSet = Sets.newHashSetWithExpectedSize(cardDyArr.length);
        for (DynamicObject dy : cardDyArr) {
            long id = dy.getLong("attfileid.id");
            idAndCardMap.put(id, dy.getString("card"));
            attFileIdSet.add(id);
        }
        AttFileQueryParam cardAttFileQueryParam = new AttFileQueryParam();
        cardAttFileQueryParam.setBeCurrent(Boolean.FALSE);
        cardAttFileQueryParam.setAuthCheck(Boolean.FALSE);
        cardAttFileQueryParam.setAttStatus(AttStatusEnum.ATT_NORMAL);
        cardAttFileQueryParam.setSetBoIds(attFileIdSet);

        List<DynamicObject> attFileDyByCard = AttFileQueryServiceImpl.getInstance().queryAttFiles(cardAttFileQueryParam);
        for (DynamicObject dy : attFileDyByCard) {
            String card = idAndCardMap.get(dy.getLong("boid"));
            if (HRStringUtils.isNotEmpty(card)) {
                List<DynamicObject> list;
                list = cardMap.get(card);
                // A missing key starts a new list; putting the list back each time is needed for a
                // new list and harmless for an existing one.
                if (list == null) {
                    list = Lists.newArrayListWithExpectedSize(16);
                }
                list.add(dy);
                cardMap.put(card, list);
            }
        }
    }

    /**
     * Groups attendance file versions by employee number, using the same query options as the card
     * lookup, so a number with several versions keeps all of them for the effective-date choice in
     * dealWithBsEdTime. Numbers with no matching file get no key.
     */
    private static void getAttFileInfoByNumber(Map<String, List<DynamicObject>> numberMap, Set<String> numberSet) {
        AttFileQueryParam numberAttFileQueryParam = new AttFileQueryParam();
        numberAttFileQueryParam.setBeCurrent(Boolean.FALSE);
        numberAttFileQueryParam.setAuthCheck(Boolean.FALSE);
        numberAttFileQueryParam.setAttStatus(AttStatusEnum.ATT_NORMAL);
        numberAttFileQueryParam.setqFilter(new QFilter("empnumber", "in", numberSet));

        List<DynamicObject> attFileDyByNumber = AttFileQueryServiceImpl.getInstance().queryAttFiles(numberAttFileQueryParam);
        for (DynamicObject dy : attFileDyByNumber) {
            String empNumber = dy.getString("empnumber");
            List<DynamicObject> list;
            list = numberMap.get(empNumber);
            if (list == null) {
                list = Lists.newArrayListWithExpectedSize(16);
            }
            list.add(dy);
            numberMap.put(empNumber, list);
        }
    }


    /**
     * Validates one record and builds its DTO in this order: known device, non-empty date and
     * time, parsable date-time, matched attendance file, and a file that is not discarded. Each
     * failing check marks the record failed through setFailDy and returns null. A returned DTO
     * sends the record to the import, with its status untouched unless getMatchAttFile already
     * stored a card warning.
     */
    private static SignCardDTO checkData(DynamicObject dy, Date modifyTime, Map<String, DynamicObject> equipmentMap, Map<String, List<DynamicObject>> numberMap, Map<String, List<DynamicObject>> cardMap, Map<Long, String> attFileFidAndCardMap) {
        String equipNumber = dy.getString("equipnumber");
        DynamicObject equipDy = equipmentMap.get(equipNumber);
        if (HRObjectUtils.isEmpty(equipDy)) {
            String msg = ResManager.loadKDString("打卡数据的识别码与系统打卡设备的识别码不匹配。", "PunchCardDataService_1", SYSTEM_TYPE, new Object[0]);
            setFailDy(dy, msg, modifyTime);
            return null;
        }

        String dateStr = dy.getString("punchcarddate");
        String timeStr = dy.getString("punchcardtime");

        if (StringUtils.isEmpty(dateStr) || StringUtils.isEmpty(timeStr)) {
            String msg = (StringUtils.isEmpty(dateStr)) ? ResManager.loadKDString("打卡日期为空。", "PunchCardDataService_10", SYSTEM_TYPE, new Object[0]) : ResManager.loadKDString("打卡时间为空。", "PunchCardDataService_11", SYSTEM_TYPE, new Object[0]);
            setFailDy(dy, msg, modifyTime);
            return null;
        }
        // Joins the first 11 characters of the date string, a space and the time string before
        // parsing; a date string shorter than 11 characters throws here, and the catch in
        // dealWithData then marks every record still at "0" with the system error.
        Date punchCardDate = WTCDateUtils.str2Date(dateStr.substring(0, 11) + " " + timeStr, null);

        if (punchCardDate == null) {
            String msg = ResManager.loadKDString("打卡时间转化异常。", "PunchCardDataService_2", SYSTEM_TYPE, new Object[0]);
            setFailDy(dy, msg, modifyTime);
            return null;
        }
        SignCardDTO signCard = new SignCardDTO();

        DynamicObject matchAttFileDy = getMatchAttFile(dy, numberMap, cardMap, punchCardDate, modifyTime, signCard,
                attFileFidAndCardMap);

        // getMatchAttFile already marks the record failed on each null return, so a status of "1"
        // here means the reason is set and the counter must not be incremented twice.
        if (matchAttFileDy == null) {
            if (!"1".equals(dy.getString("status"))) {
                String msg = ResManager.loadKDString("系统中没有找到打卡日期对应的档案。", "PunchCardDataService_5", SYSTEM_TYPE, new Object[0]);
                setFailDy(dy, msg, modifyTime);

            }
            return null;
        }

        String usableStatus = matchAttFileDy.getString("usablestatus");
        // Applies to a file matched by number or by card alike.
        if (HRStringUtils.equalsIgnoreCase("-1", usableStatus)) {
            String msg = ResManager.loadKDString("考勤档案已废弃。", "PunchCardDataService_7", SYSTEM_TYPE, new Object[0]);
            setFailDy(dy, msg, modifyTime);
            return null;
        }

        signCard.setId(dy.getLong("id"));
        signCard.setEmployeeId(matchAttFileDy.getLong("employee.id"));
        signCard.setAttFileBoId(matchAttFileDy.getLong("boid"));
        signCard.setAttFileId(matchAttFileDy.getLong("id"));
        signCard.setOrgId(matchAttFileDy.getLong("org.id"));
        //处理打卡时区
        dealWithTimeZone(dy, equipDy, punchCardDate, signCard);

        signCard.setSource(equipDy.getLong("signsource.id"));

        signCard.setDeviceId(equipDy.getLong("id"));
        signCard.setAccessTag(dy.getString("accesstag"));
        signCard.setPresetBiz1(dy.getString("presetbiz1"));
        signCard.setPresetBiz2(dy.getString("presetbiz2"));

        return signCard;
    }

    /**
     * Stores the device's zone and time difference on the DTO. With no zone on the punch record,
     * the time is taken as already in device time; otherwise it is shifted by the difference in
     * hours. For example, device timedif 8 and record timedif 0 give dif 8, so a 09:00 punch
     * becomes 17:00. The device's zone must be set, because its timedif is read before any check.
     */
    private static void dealWithTimeZone(DynamicObject dy, DynamicObject equipDy, Date punchCardDate, SignCardDTO signCard) {
        DynamicObject punchCardTimeZone = dy.getDynamicObject("timezone");
        DynamicObject equipTimeZone = equipDy.getDynamicObject("timezone");
        int equTimeDif = equipTimeZone.getInt("timedif");
        if (HRObjectUtils.isEmpty(punchCardTimeZone)) {
            signCard.setTimeZoneId(equipTimeZone.getLong("id"));
            signCard.setTimeDiff(equTimeDif);
            signCard.setSignDateTime(punchCardDate);
            return;
        }
        int dataTimeDif = punchCardTimeZone.getInt("timedif");
        int dif = equTimeDif - dataTimeDif;

        Date date = WTCDateUtils.add(punchCardDate, Calendar.HOUR_OF_DAY, dif);
        signCard.setTimeZoneId(equipTimeZone.getLong("id"));
        signCard.setTimeDiff(equTimeDif);
        signCard.setSignDateTime(date);
    }

    /**
     * Tries the employee number first and falls back to the card only when the number is unknown
     * or none of its versions is effective at the punch time. On a number match the card is only
     * checked: equal cards put the card on the DTO, while an empty file card or a different card
     * still accepts the match. In those cases it stores a warning reason and status "0" with the
     * counter reset to 0, so setSuccessDy later leaves the counter at 1 and keeps the warning, and
     * a failed import still marks the record failed.
     */
    private static DynamicObject getMatchAttFile(DynamicObject dy, Map<String, List<DynamicObject>> numberMap, Map<String, List<DynamicObject>> cardMap, Date date, Date modifyTime, SignCardDTO signCard,
                                                 Map<Long, String> attFileFidAndCardMap) {

        String number = dy.getString("number");
        List<DynamicObject> numberList = numberMap.get(number);
        if (numberList != null) {
            final DynamicObject matchAttFileDy = dealWithBsEdTime(numberList, date);
            if (matchAttFileDy != null) {
                String card = dy.getString("card");
                long attFileId = matchAttFileDy.getLong("id");
                String attFileCard = attFileFidAndCardMap.get(attFileId);
                if (WTCStringUtils.isNotEmpty(card) && WTCStringUtils.isNotEmpty(attFileCard) && Objects.equals(card, attFileCard)) {
                    signCard.setAttCard(card);
                } else if (WTCStringUtils.isEmpty(attFileCard)) {
                    String msg = ResManager.loadKDString("以工号为准打卡数据同步原始卡成功，打卡数据的考勤卡号为%1$s，但是档案的考勤卡号为空，建议维护考勤档案的考勤卡号。", "PunchCardDataService_8",
                            SYSTEM_TYPE, new Object[]{card});
                    setFailDy(dy, msg, modifyTime);
                    dy.set("times", 0);
                    dy.set("status", "0");
                } else if (!Objects.equals(card, attFileCard)) {
                    String msg = ResManager.loadKDString("以工号为准打卡数据同步原始卡成功，但是打卡机的考勤卡号%1$s与档案的考勤卡号%2$s不一致，建议调整为一致。", "PunchCardDataService_9", SYSTEM_TYPE, new Object[]{card, attFileCard});
                    setFailDy(dy, msg, modifyTime);
                    dy.set("times", 0);
                    dy.set("status", "0");
                }
                return matchAttFileDy;
            }
        }
        String card = dy.getString("card");
        // A record with neither a usable number match nor a card fails with the no-file message.
        if (WTCStringUtils.isEmpty(card)) {
            String msg = ResManager.loadKDString("系统中没有找到打卡日期对应的档案。", "PunchCardDataService_5", SYSTEM_TYPE, new Object[0]);
            setFailDy(dy, msg, modifyTime);
            return null;
        }
        return dealWithAttFileByCard(dy, date, modifyTime, signCard, cardMap);
    }

    /**
     * Sorts the list in place by bsed, latest first, and returns the first version whose bsed is
     * not after the punch time, which is the latest version already in effect. For example,
     * versions starting on day 10 and day 40 with a punch on day 25 yield the day-10 version.
     * Returns null when every version starts after the punch; the sort reorders the list held in
     * numberMap or cardMap, which is local to one dealWithData call.
     */
    private static DynamicObject dealWithBsEdTime(List<DynamicObject> attFileList, Date punchCardDate) {

        Comparator<? super DynamicObject> timeComparator = (dy1, dy2) ->
                dy2.getDate("bsed").compareTo(dy1.getDate("bsed"));

        Collections.sort(attFileList, timeComparator);

        for (DynamicObject dy : attFileList) {

            Date bsEd = dy.getDate("bsed");

            if (punchCardDate.compareTo(bsEd) >= 0) {
                return dy;
            }
        }
        return null;
    }


    /**
     * Card fallback: the card must have file versions, all of them must belong to one employee,
     * and one version must be in effect at the punch time. A card shared by several employees is
     * rejected, and only a full match puts the card on the DTO.
     */
    private static DynamicObject dealWithAttFileByCard(DynamicObject dy, Date date, Date modifyTime, SignCardDTO signCard, Map<String, List<DynamicObject>> cardMap) {
        String card = dy.getString("card");

        List<DynamicObject> cardList = cardMap.get(card);
        if (cardList == null) {
            String msg = ResManager.loadKDString("考勤档案中找不到相应的考勤卡号。", "PunchCardDataService_3"
                    , SYSTEM_TYPE, new Object[0]);
            setFailDy(dy, msg, modifyTime);
            return null;
        }

        Set<Long> personIdSet = cardList.stream().map(dyn -> dyn.getLong("employee.id")).collect(Collectors.toSet());
        if (personIdSet.size() > 1) {
            String msg = ResManager.loadKDString("系统存在多个相同的考勤卡号。", "PunchCardDataService_4"
                    , SYSTEM_TYPE, new Object[0]);
            setFailDy(dy, msg, modifyTime);
            return null;
        }

        DynamicObject matchAttFileDy = dealWithBsEdTime(cardList, date);
        if (null == matchAttFileDy) {
            String msg = ResManager.loadKDString("系统中没有找到打卡日期对应的档案。", "PunchCardDataService_5", SYSTEM_TYPE, new Object[0]);
            setFailDy(dy, msg, modifyTime);
            return null;
        }
        signCard.setAttCard(dy.getString("card"));
        return matchAttFileDy;
    }


    /**
     * Every failure counts as one attempt: the counter goes up by one, status becomes "1" and the
     * new reason replaces any earlier one.
     */
    private static void setFailDy(DynamicObject dy, String reason, Date modifyTime) {
        dy.set("times", dy.getInt("times") + 1);
        dy.set("status", "1");
        dy.set("reason", reason);
        dy.set("modifytime", modifyTime);
    }

    /**
     * Success also counts as an attempt and sets status "2"; an existing reason, such as a card
     * warning from getMatchAttFile, is kept, and a null reason becomes an empty string.
     */
    private static void setSuccessDy(DynamicObject dy, Date modifyTime) {
        dy.set("times", dy.getInt("times") + 1);
        dy.set("status", "2");
        String msg = dy.getString("reason");
        dy.set("reason", WTCStringUtils.isNotEmpty(msg) ? msg : "");
        dy.set("modifytime", modifyTime);
    }

}
