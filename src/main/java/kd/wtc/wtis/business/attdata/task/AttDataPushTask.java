/*
 * Pushes the generated attendance data of one integration task. It loads the task's generated push
 * details, marks the details and data rows that must not be pushed, saves those failures, and then
 * passes the remaining people to the payroll integration call. execute is the scheduler entry
 * point and delegates to dealWithPush, which fills a result map with the success count, the
 * failure count and the task version. dealFailTask walks the people in batches and tags each data
 * row with an abnormal-reason code through setStopTime, setStopStatus, setElseReson and
 * setNotSelfReason. These helpers collect failed person boids, failed detail ids and failed rows
 * in collections that are shared by reference. saveData then writes the failure state back to the
 * detail and data-info entities and reports whether anyone is left to push.
 */
package kd.wtc.wtis.business.attdata.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtis.business.punchcarddata.PunchCardDataService;
import kd.wtc.wtis.business.web.attdataintegrate.AttDataGenerateHelper;
import kd.wtc.wtis.business.web.attdataintegrate.AttDataIntegrateHelper;
import kd.wtc.wtis.business.web.helper.BizDataFailStatusEnum;
import kd.wtc.wtis.business.web.service.AttDataServiceImpl;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.enums.AttDataTypeEnum;
import kd.wtc.wtis.enums.IntegrStatusEnum;
import kd.wtc.wtp.business.attstateinfo.AttStateInfoService;
import kd.wtc.wtp.common.model.attstateinfo.AttStateInfoBO;

/**
 * 考勤数据推送后台任务。
 */
public class AttDataPushTask extends AbstractTask {

    /**
     * The service helpers are static, so every task instance shares them. They address the push
     * detail, attendance data info and attendance period entry entities used below.
     */
    private static HRBaseServiceHelper attDataDetServiceHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
    private static HRBaseServiceHelper attDataInfoServiceHelper = new HRBaseServiceHelper("wtis_payattdatainfo");
    private static HRBaseServiceHelper attPeriodServiceHelper = new HRBaseServiceHelper("wtp_attperiodentry");
    private static final Log LOG = LogFactory.getLog(PunchCardDataService.class);
    private boolean isHandleTask = true;// 是否反馈任务进度，默认反馈

    /**
     * Passing false turns every handleFeedBackProcess call into a no-op, so dealWithPush can run
     * without reporting progress through feedbackProgress.
     */
    public void setHandleTask(boolean isHandleTask) {
        this.isHandleTask = isHandleTask;
    }

    // 按需反馈任务进度
    private void handleFeedBackProcess(int progress, String desc, Map<String, Object> customData) {
        if (isHandleTask) {
            feedbackProgress(progress, desc, customData);
        }
    }

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        handleFeedBackProcess(0, IntegrationKDString.pushIng(), null);// 进行中 0%
        // attfileBidSet collects the boid of every person who will not be pushed. dealWithPush and
        // all the marking helpers add to it, and its final size drives the failure count.
        Set<Long> attfileBidSet = Sets.newLinkedHashSetWithExpectedSize(16);
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        dealWithPush(params, attfileBidSet, result);

        // result always holds successAttfileBidSize, errorAttfileBidSize and version here, because
        // every exit of dealWithPush calls setResult.
        feedbackCustomdata(result);// 后台任务反馈任务结果
    }


    /**
     * params must hold taskId as a String and currentUserId as a Number, or this throws before any
     * query runs. attFileErrIdSetStr, taskVersion, specialSet, pushType and the data source key
     * are read later.
     */
    public void dealWithPush(Map<String, Object> params, Set<Long> attfileBidSet, Map<String, Object> result) {
        Long pushTimeMillis = System.currentTimeMillis();// 当前推送开始时间
        Date pushDate = HRDateTimeUtils.getNowDateTime();// 当前时间
        Long taskId = Long.parseLong((String) params.get(AttDataIntegrateConstants.TASK_ID));// 任务id
        Long currentUserId = ((Number) params.get("currentUserId")).longValue();// 当前账号id


        QFilter filter = new QFilter("taskid", "=", taskId);// 查询当前任务下已生成的推送明细
        filter.and(new QFilter("generstatus", "=", AttDataIntegrateConstants.GENSTATU_ONE));
        // Only details whose generstatus equals GENSTATU_ONE take part. The number of these
        // details is used as the number of people in every count below.
        DynamicObject[] attDataDets = attDataDetServiceHelper.query("integrdown,id,attfileboid.id,attfileboid.usablestatus,integrstatus,integrexinfo", filter.toArray());
        if (attDataDets == null || attDataDets.length == 0) {
            LOG.info("attDataDets is null");
            setResult(result, 0, 0, params);// 当不存在要推送的数据 推送成功0个人员，推送失败0个人员
            return;
        }

        String attFileErrIdSetStr = (String) params.get(AttDataIntegrateConstants.ATTFILE_ERR_IDSET_STR);
        // attFileErrIdSetStr is a comma-separated list of person boids that have already failed;
        // for example "11,12" becomes {11, 12}. Those people count as failed before any check
        // runs, and setStopTime later marks their rows 9001.
        Set<Long> attfileBidErrSet = attFileErrIdSetStr == null ? Sets.newHashSetWithExpectedSize(16) :
                Arrays.asList(attFileErrIdSetStr.split(",")).stream().map(ob -> Long.parseLong(ob)).collect(Collectors.toSet());
        attfileBidSet.addAll(attfileBidErrSet);// 推送前，提前将推送错误的人员加入到错误集

        String taskVersion = (String) params.get(AttDataIntegrateConstants.TASK_VERSION);
        List<DynamicObject> attDataDetList = Arrays.asList(attDataDets);
        // 处理并保存异常数据，全部人员异常时直接结束
        if (!dealFailTask(attDataDetList, attfileBidSet, taskId, params, pushTimeMillis, pushDate, taskVersion)) {
            setResult(result, 0, attDataDets.length, params);
            return;
        }
        // The number of people handed on is the detail count minus the size of the failed set; for
        // example, 50 details and 8 failed boids give 42.
        boolean isSuccess = AttDataIntegrateHelper.getInstance().attDataIntegratePushWithStatus(taskVersion, attDataDets.length - attfileBidSet.size(), currentUserId, pushTimeMillis, (String) params.get(AttDataIntegrateConstants.INTEGRATIONRULE_DATASOURCE));
        // 抽象工资福利接口进行数据推送
        if (!isSuccess) {// 确定当前任务是回调成功还是失败 true 代表成功
            result.put("feedbackErrorMsg", ResManager.loadKDString("薪酬福利接口异常，请稍后再推送。", "AttDataPushTask_0", "wtc-wtis-business", new Object[0]));
        }
        handleFeedBackProcess(100, IntegrationKDString.pushIng(), null);// 进行中 100%
        setResult(result, attDataDets.length - attfileBidSet.size(), attfileBidSet.size(), params);
    }


    private void setResult(Map<String, Object> result, int successAttfileBidSize, int errorAttfileBidSize, Map<String, Object> params) {
        result.put("successAttfileBidSize", successAttfileBidSize);
        result.put("errorAttfileBidSize", errorAttfileBidSize);
        result.put("version", params.get(AttDataIntegrateConstants.TASK_VERSION));
    }

    /**
     * This is a plain substring test, so each special option code is found in specialSet by
     * containment.
     */
    private boolean isExistSpecal(String matchValue, String orginValue) {
        return StringUtils.contains(orginValue, matchValue);
    }


    /**
     * Returns false only when saveData finds that every person failed. The failed boid set, the
     * failed detail ids and the failed rows are filled here and shared in place with the marking
     * helpers.
     */
    private boolean dealFailTask(List<DynamicObject> attDataDets, Set<Long> attfileBidSet, Long taskId, Map<String, Object> params, Long pushTimeMillis, Date pushDate, String taskVersion) {
        String specialSet = (String) params.get("specialSet"); // A： 考勤项目为0的不推送；

        Set<Long> fileBoIds = attDataDets.stream().map(ob -> ob.getLong("attfileboid.id")).collect(Collectors.toSet());// 所有人员boid
        // Holds the profile version ids that the current user may see for this task. It is checked
        // only for record-type data sources below.
        Set<Long> authAttFileVidSet = AttDataServiceImpl.getInstance().getAuthAttFileVidSet(new ArrayList<>(fileBoIds), taskId);
        // A person counts as discarded when the profile's usablestatus is anything other than "0".
        // Such a person fails whatever their data holds.
        Set<Long> discardAttFileBoIds = attDataDets.stream().filter(attFile -> !WTCStringUtils.equals("0", attFile.getString("attfileboid.usablestatus"))).map(attFile -> attFile.getLong("attfileboid.id")).collect(Collectors.toSet());
        // Data info rows belong to this push when their number equals taskVersion.
        QFilter qFilter = new QFilter("number", "=", taskVersion);

        int size = fileBoIds.size();

        boolean isExistSpecalStatus = false;
        Set<Long> failTaskIdSet = Sets.newHashSetWithExpectedSize(16);
        List<DynamicObject> failInfoList = Lists.newArrayListWithExpectedSize(size);

        if (isExistSpecal(AttDataIntegrateConstants.SPECIAL_SET_C, specialSet)) {
            isExistSpecalStatus = true;// 考勤档案停发状态不推送
        }

        // The batch size comes from a system parameter and defaults to 1000 people.
        int pushBatchSize = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue("kd.wtc.wtis.business.attdata.task.AttDataPushTask.push.size", 1000);
        for (int index = 0; index < size; index = index + pushBatchSize) {
            int end = index + pushBatchSize;
            int limit = pushBatchSize;
            // The last, shorter batch shrinks its limit to the remainder; for example, size 2500
            // with batch 1000 gives index 2000, end 3000 and limit 500.
            if (end > size) {
                limit = pushBatchSize - (end - size);
            }
            // fileBoIds is never modified inside the loop, so skip and limit over its iteration
            // order give disjoint batches that cover every person exactly once.
            List<Long> batchFileBoIds = fileBoIds.stream().skip(index).limit(limit).collect(Collectors.toList());

            // 每批只按当前批次的人员过滤
            DynamicObject[] queryDynObj = attDataInfoServiceHelper.queryOriginalArray("id,value,number,datasource,attfile,attfilebase,attfilebase.bsed,attfilebase.atttag.attendstatus,perperiodenddate,taskdetail,integrstatus,abnreason,attperiodentry", new QFilter[]{qFilter, new QFilter("attfilebase", "in", batchFileBoIds)});

            // A batch with no data rows still marks all discarded people as failed. It skips the
            // progress feedback and the later checks for that batch.
            if (queryDynObj == null || queryDynObj.length == 0) {
                attfileBidSet.addAll(discardAttFileBoIds);// 已废弃的档案不推送
                continue;
            }
            // 考勤停发状态信息
            List<AttStateInfoBO> attStateInfoBOS = AttStateInfoService.getInstance().queryAttStateInfoByBoid(new ArrayList<>(batchFileBoIds));
            // If several state records share a boid, the last one returned wins.
            Map<Long, AttStateInfoBO> attStateInfoBOMap = new HashMap<>(attStateInfoBOS.size());
            for (AttStateInfoBO attStateInfoBO : attStateInfoBOS) {
                attStateInfoBOMap.put(attStateInfoBO.getFileBoid(), attStateInfoBO);// 这里需要判断一个人员是否停发
            }
            Set<Long> failStorageToAttfileIdSet = Sets.newHashSetWithExpectedSize(16);

            // Sums value per person over the rows that pass the discard and permission checks.
            // setElseReson uses these sums for the zero-value rule.
            Map<Long, BigDecimal> attfileValue = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject dynamicObject : queryDynObj) {
                Long attfileBid = dynamicObject.getLong("attfilebase");
                // Rows of discarded people get reason 9004, and their detail id is recorded at
                // once.
                if (discardAttFileBoIds.contains(attfileBid)) {
                    dynamicObject.set("abnreason", BizDataFailStatusEnum.FAILSTATUS_9004.getCode());
                    dynamicObject.set("integrstatus", IntegrStatusEnum.NON.getCode());
                    failTaskIdSet.add(dynamicObject.getLong("taskdetail"));// 不需要推送的数据的任务id
                    failInfoList.add(dynamicObject);

                } else {
                    String dataSource = dynamicObject.getString("datasource");
                    boolean isAttRecord = AttDataTypeEnum.ATT_RECORD.getCode().equals(dataSource) || AttDataTypeEnum.ATT_RECORD_SUM.getCode().equals(dataSource) || AttDataTypeEnum.ATT_PERIOD_SUM.getCode().equals(dataSource);
                    Long attFileVid = dynamicObject.getLong("attfile");
                    // Only the three record-type sources are checked for permission. An
                    // unauthorized row gets 9005, but its detail and person do not fail yet,
                    // because a person fails only when all of their rows lack permission.
                    if (isAttRecord && !authAttFileVidSet.contains(attFileVid)) {
                        dynamicObject.set("abnreason", BizDataFailStatusEnum.FAILSTATUS_9005.getCode());
                        dynamicObject.set("integrstatus", IntegrStatusEnum.NON.getCode());// 失去权限的数据
                        failInfoList.add(dynamicObject);
                    } else {
                        // The value is added before setStopTime runs, so rows that are later
                        // marked 9001 or 9000 still count toward the person's sum.
                        BigDecimal sumValue = attfileValue.getOrDefault(attfileBid, BigDecimal.ZERO).add(dynamicObject.getBigDecimal("value"));
                        attfileValue.put(attfileBid, sumValue);

                        // setStopTime returns false after marking a row 9001, which keeps
                        // setStopStatus from overwriting that reason. The stop-status check runs
                        // only when specialSet contains SPECIAL_SET_C.
                        if (setStopTime(dynamicObject, attfileBidSet, failTaskIdSet, failInfoList) && isExistSpecalStatus) {
                            // 考勤档案停发状态不推送
                            setStopStatus(dynamicObject, failStorageToAttfileIdSet, failTaskIdSet, failInfoList, attStateInfoBOMap);
                        }
                    }
                }

            }

            Map<Long, List<DynamicObject>> dataDysGroupByAttFileBoId = Arrays.stream(queryDynObj).collect(Collectors.groupingBy(dy -> dy.getLong("attfilebase")));
            dataDysGroupByAttFileBoId.forEach((dataAttFileBid, dataDys) -> {
                // Applies the permission rule per person. For example, a person whose rows are
                // 9005 and 9005 fails as a whole, with the first row's detail recorded. A person
                // with 9005 and one unmarked row does not fail, and only the 9005 row is written
                // as failed.
                boolean allFileVersionNoPerm = dataDys.stream().allMatch(dy ->
                        BizDataFailStatusEnum.FAILSTATUS_9005.getCode().equals(dy.getString("abnreason")));
                if (allFileVersionNoPerm) {
                    //将档案中不存在当前登录用户按照维度权限配置的数据的档案id放入
                    attfileBidSet.add(dataAttFileBid);
                    failTaskIdSet.add(dataDys.get(0).getLong("taskdetail"));
                }
            });

            // People stopped by setStopStatus, and all discarded people, join the failed set only
            // after the row loop, so setStopTime does not see them within this batch.
            attfileBidSet.addAll(failStorageToAttfileIdSet);
            attfileBidSet.addAll(discardAttFileBoIds);

            String pushType = (String) params.get("pushType");

            // Progress is the share of people covered so far, truncated to two decimals; for
            // example, end 1000 of size 2500 gives 0.40 and reports 40.
            handleFeedBackProcess(BigDecimal.valueOf(Math.min(end, size)).divide(BigDecimal.valueOf(size), 2, RoundingMode.DOWN).multiply(BigDecimal.valueOf(100)).intValue(), IntegrationKDString.withDrawDataIng(), null);// 按批次反馈进度

            // Runs last in each batch, so it only acts on rows that still have no reason.
            setElseReson(specialSet, attfileBidSet, queryDynObj, failTaskIdSet, failInfoList, pushType, attfileValue);
        }
        return saveData(attDataDets, failTaskIdSet, attfileBidSet, failInfoList, taskId, pushTimeMillis, pushDate);

    }

    /**
     * 考勤项目为0的不推送；推送类型为2时，其余未标记的数据按部分异常处理
     *
     * @param specialSet   特殊设置
     * @param attfileBidSet            异常人员
     * @param queryDynObj              当前批次查询出的考勤数据
     * @param failTaskIdSet            异常推送明细
     * @param failInfoList             异常考勤数据
     * @param pushType                 推送类型
     * @param attfileValue             档案项目合计值
     */
    private void setElseReson(String specialSet, Set<Long> attfileBidSet, DynamicObject[] queryDynObj, Set<Long> failTaskIdSet, List<DynamicObject> failInfoList, String pushType, Map<Long, BigDecimal> attfileValue) {
        boolean isExistSpecalAttitem = false;
        if (isExistSpecal(AttDataIntegrateConstants.SPECIAL_SET_A, specialSet)) {
            isExistSpecalAttitem = true;
        }

        for (DynamicObject dynamicObject : queryDynObj) {
            String code = dynamicObject.getString("abnreason");
            if (!HRStringUtils.isEmpty(code)) {
                continue;// 已标记异常的数据跳过
            }
            Long attfileBid = dynamicObject.getLong("attfilebase");
            // A person without an entry in attfileValue counts as zero.
            BigDecimal sumValue = attfileValue.getOrDefault(attfileBid, BigDecimal.ZERO);
            // With SPECIAL_SET_A set, every unmarked row of a person whose summed value is zero
            // gets 9003, and the whole person fails; for example, rows worth 2 and -2 sum to 0 and
            // are both withheld.
            if (isExistSpecalAttitem && sumValue.compareTo(BigDecimal.ZERO) == 0) {
                dynamicObject.set("abnreason", BizDataFailStatusEnum.FAILSTATUS_9003.getCode());
                dynamicObject.set("integrstatus", IntegrStatusEnum.NON.getCode());
                failTaskIdSet.add(dynamicObject.getLong("taskdetail"));// 不需要推送的数据的任务id
                attfileBidSet.add(attfileBid);// 部分数据不推送跟整人人员不推送一致
                failInfoList.add(dynamicObject);
            }
            // This is called for every unmarked row, including one just marked 9003.
            // setNotSelfReason skips that row because it reads abnreason again.
            setNotSelfReason(attfileBidSet, dynamicObject, failTaskIdSet, failInfoList, pushType);
        }
    }

    /**
     * 部份或者整人人员不推送状态设置
     */
    private void setNotSelfReason(Set<Long> attfileBidSet, DynamicObject dynamicObject, Set<Long> failTaskIdSet, List<DynamicObject> failInfoList, String pushType) {
        // Applies only for pushType "2". Once any person or row has failed, including pre-failed
        // boids from params and failures in earlier batches, every remaining unmarked row gets
        // 9002 and its person fails.
        if (HRStringUtils.equals(pushType, "2")) {
            if (!WTCCollections.isEmpty(attfileBidSet) || WTCCollections.isNotEmpty(failInfoList)) {
                String code = dynamicObject.getString("abnreason");
                if (HRStringUtils.isEmpty(code)) {
                    Long attfileBid = dynamicObject.getLong("attfilebase");
                    dynamicObject.set("abnreason", BizDataFailStatusEnum.FAILSTATUS_9002.getCode());
                    dynamicObject.set("integrstatus", IntegrStatusEnum.NON.getCode());
                    failTaskIdSet.add(dynamicObject.getLong("taskdetail"));// 不需要推送的数据的任务id
                    attfileBidSet.add(attfileBid);
                    failInfoList.add(dynamicObject);
                }
            }
        }
    }


    /**
     * Marks a row 9000 only when all of these hold: the person has a state record with a storageTo
     * date, the row's perperiodenddate is after storageTo and before attfilebase.bsed, and the
     * tag's attendance status equals ATT_STOP. Otherwise the row is untouched and true is
     * returned. The marked person goes into failStorageToAttfileIdSet, which the caller merges
     * into the failed set after the batch.
     */
    private boolean setStopStatus(DynamicObject dynamicObject, Set<Long> failStorageToAttfileIdSet, Set<Long> failTaskIdSet, List<DynamicObject> failInfoList, Map<Long, AttStateInfoBO> attStateInfoBOMap) {
        Long attfileBid = dynamicObject.getLong("attfilebase");
        AttStateInfoBO attStateInfoBO = attStateInfoBOMap.get(attfileBid);
        Date perPeriodEndDate = dynamicObject.getDate("perperiodenddate");

        if (attStateInfoBO != null) {
            Date storageTo = attStateInfoBO.getStorageTo();
            if (storageTo != null && perPeriodEndDate != null && perPeriodEndDate.compareTo(storageTo) > 0 && WTCStringUtils.equals(AttStatusEnum.ATT_STOP.getCode(), dynamicObject.getString("attfilebase.atttag.attendstatus")) && perPeriodEndDate.compareTo(dynamicObject.getDate("attfilebase.bsed")) < 0) {// 判定停发状态是否有影响日期
                // 设置考勤数据明细的状态
                dynamicObject.set("abnreason", BizDataFailStatusEnum.FAILSTATUS_9000.getCode());
                dynamicObject.set("integrstatus", IntegrStatusEnum.NON.getCode());
                failTaskIdSet.add(dynamicObject.getLong("taskdetail"));// 不需要推送的数据的任务id
                failStorageToAttfileIdSet.add(attfileBid);
                failInfoList.add(dynamicObject);
                return false;
            }
        }
        return true;
    }

    /**
     * Marks 9001 on any row of a person already in attfileBidSet, recording its detail id. A
     * person who has failed once therefore has every later row withheld too.
     */
    private boolean setStopTime(DynamicObject dynamicObject, Set<Long> attfileBidSet, Set<Long> failTaskIdSet, List<DynamicObject> failInfoList) {
        Long attfileBid = dynamicObject.getLong("attfilebase");
        if (attfileBidSet.contains(attfileBid)) {
            // 设置考勤数据明细的状态
            dynamicObject.set("abnreason", BizDataFailStatusEnum.FAILSTATUS_9001.getCode());
            dynamicObject.set("integrstatus", IntegrStatusEnum.NON.getCode());
            failTaskIdSet.add(dynamicObject.getLong("taskdetail"));// 不需要推送的数据的任务id
            failInfoList.add(dynamicObject);
            return false;
        }
        return true;
    }

    /**
     * 保存异常数据
     *
     * @return 全部人员异常时返回 false
     */
    private boolean saveData(List<DynamicObject> attDataDets, Set<Long> failTaskIdSet, Set<Long> attfileBidSet, List<DynamicObject> failInfoList, Long taskId, Long pushTimeMillis, Date pushDate) {
        // Nothing is written when no person and no row has failed, and true is returned so the
        // push continues.
        if (!WTCCollections.isEmpty(attfileBidSet) || WTCCollections.isNotEmpty(failInfoList)) {
            Map<Long, List<DynamicObject>> dataInfoMap = failInfoList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("taskdetail")));
            // A detail is updated when its id was recorded as failed or when its person is in the
            // failed set.
            List<DynamicObject> filterDyList = attDataDets.stream().filter(ob -> failTaskIdSet.contains(ob.getLong("id")) || attfileBidSet.contains(ob.getLong("attfileboid.id"))).collect(Collectors.toList());

            Map<Long, String> periodMap = Maps.newHashMapWithExpectedSize(failInfoList.size());
            if (WTCCollections.isNotEmpty(failInfoList)) {
                QFilter attPeriodFilter = new QFilter("id", "in", failInfoList.stream().map(ob -> ob.getLong("attperiodentry")).collect(Collectors.toList()));
                DynamicObject[] attPeriodServiceObj = attPeriodServiceHelper.queryOriginalArray("id,name", new QFilter[]{attPeriodFilter});
                if (attPeriodServiceObj != null && attPeriodServiceObj.length != 0) {
                    // Blank period names are dropped, and duplicate ids keep the first name. A row
                    // whose period has no name gets an empty period text in its description.
                    periodMap.putAll(Arrays.stream(attPeriodServiceObj)
                            .filter(ob -> WTCStringUtils.isNotEmpty(ob.getString("name")))
                            .collect(Collectors.toMap(ob -> ob.getLong("id"), entry -> entry.getString("name"), (oldValue, newValue) -> oldValue)));
                }
            }

            for (DynamicObject dynamicObject : filterDyList) {
                dynamicObject.set("integrstatus", IntegrStatusEnum.NON.getCode());
                dynamicObject.set(AttDataIntegrateConstants.INTEGR_DOWN, false);// 清空回执状态
                // When a detail has several failed rows, the description uses the reason and
                // period of the first one.
                List<DynamicObject> listDataInfo = dataInfoMap.get(dynamicObject.getLong("id"));// 按照明细id分组
                if (WTCCollections.isNotEmpty(listDataInfo)) {
                    DynamicObject dataInfo = listDataInfo.get(0);
                    String desc = BizDataFailStatusEnum.getDesc(dataInfo.getString("abnreason"), periodMap.getOrDefault(dataInfo.getLong("attperiodentry"), ""));
                    dynamicObject.set(AttDataIntegrateConstants.INTEGR_EX_INFO, desc);
                } else {
                    // Details that failed only through their person, with no failed row of their
                    // own, get the 9004 description.
                    dynamicObject.set(AttDataIntegrateConstants.INTEGR_EX_INFO, BizDataFailStatusEnum.FAILSTATUS_9004.getDesc());// 无对应考勤数据时的默认说明
                }
            }
            updateAttDataInfo(failInfoList);

            attDataDetServiceHelper.update(filterDyList.toArray(new DynamicObject[0]));// 考勤推送异常明细表

            // Compares counts, not ids; for example, 10 details and 10 failed boids end the push
            // here, after updateAttDataIntegrate updates the task-level figures.
            if (attDataDets.size() <= attfileBidSet.size()) {// 当前全部人员异常
                LOG.info("all attfile is error");
                AttDataGenerateHelper.updateAttDataIntegrate(taskId, pushTimeMillis, pushDate);// 当不存在要推送的数据更新推送比例以及推送反馈
                return false;
            }
        }
        return true;
    }

    /**
     * 分批更新，每批10000条
     *
     * @param failInfoList 异常考勤数据
     */
    private void updateAttDataInfo(List<DynamicObject> failInfoList) {
        // Rows are written in slices of at most 10000; for example, 25000 rows give slices of
        // 10000, 10000 and 5000.
        int maxValue = 10000;
        int size = failInfoList.size();
        for (int index = 0; index < size; index = index + maxValue) {
            int end = index + maxValue;
            int limit = maxValue;
            if (end > size) {
                limit = maxValue - (end - size);
            }
            List<DynamicObject> failInfoLimitList = failInfoList.stream().skip(index).limit(limit).collect(Collectors.toList());
            segmentedUpdateAttDataInfo(failInfoLimitList);
        }
    }

    /**
     * Reloads the rows by id with only id, integrstatus and abnreason, then copies those two
     * values from the marked rows. The objects written therefore carry only these fields. If the
     * same id appears twice, the first marked row wins.
     */
    private void segmentedUpdateAttDataInfo(List<DynamicObject> failInfoList) {
        // 根据id进行分组
        Map<Long, List<DynamicObject>> failInfoMap = failInfoList.stream().collect(Collectors.groupingBy(ob -> ob.getLong("id")));
        DynamicObject[] queryDynObj = attDataInfoServiceHelper.query("id,integrstatus,abnreason", new QFilter[]{new QFilter("id", "in", failInfoMap.keySet())});
        for (DynamicObject dynamicObject : queryDynObj) {
            List<DynamicObject> dynamicObjectList = failInfoMap.get(dynamicObject.get("id"));// 按照id分组
            if (!WTCCollections.isEmpty(dynamicObjectList)) {
                DynamicObject newFailInfo = dynamicObjectList.get(0);
                if (newFailInfo != null) {
                    dynamicObject.set("integrstatus", newFailInfo.get("integrstatus"));// 覆盖推送状态
                    dynamicObject.set("abnreason", newFailInfo.get("abnreason"));// 覆盖异常原因
                }
            }
        }
        attDataInfoServiceHelper.update(queryDynObj);
    }

}
