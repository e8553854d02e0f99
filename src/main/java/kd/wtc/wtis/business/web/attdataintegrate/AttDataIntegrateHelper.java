/*
 * Writes the results of pushing and withdrawing attendance data through a remote service back onto
 * two entities: task detail rows (wtis_payatttaskdetail) and data info rows (wtis_payattdatainfo).
 * The push and recall entry points call the service through the "swc" dispatch and turn its
 * response into status updates. Most setters only change loaded objects and append them to lists
 * owned by the caller. A caller must therefore finish with saveTaskDetail and saveTaskDataInfo.
 * The task-wide setRecordState and the global failure path save straight away.
 */
package kd.wtc.wtis.business.web.attdataintegrate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtis.business.web.helper.BizDataFailStatusEnum;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.enums.IntegrStatusEnum;
import kd.wtc.wtis.enums.WithDrawResultEnum;

/**
 * 接口辅助类
 */
public class AttDataIntegrateHelper {
    private final static Log LOG = LogFactory.getLog(AttDataIntegrateHelper.class);
    /**
     * Task detail rows, filtered by taskid and attfileboid, carrying integrstatus and the withdraw
     * result fields; every instance method shares it through the singleton.
     */
    private final HRBaseServiceHelper ATTDATA_TASKDETAIL_HELPER = new HRBaseServiceHelper("wtis_payatttaskdetail");
    /**
     * Data info rows, matched either by version number plus attfilebase or by their own id,
     * carrying integrstatus and abnreason.
     */
    private final HRBaseServiceHelper ATTDATA_DATAINFO_HELPER = new HRBaseServiceHelper("wtis_payattdatainfo");
    private static final String SYSNOTICE = "sysnotice";

    /**
     * @return 单例
     */
    public static AttDataIntegrateHelper getInstance() {
        // The JVM initialises the holder class on first access, so the single instance is created
        // lazily and only once, without locking.
        return AttDataIntegrateHelper.Instance.INSTANCE;
    }

    private static class Instance {
        private final static AttDataIntegrateHelper INSTANCE = new AttDataIntegrateHelper();
    }

    /**
     * 登录用户全局集成撤回
     *
     * @param version 版本号
     * @param attfile 考勤档案id
     * @param taskId 任务id
     * @param sessionId
     * @return 撤回结果
     */
    public Map<String, List<Long>> recallAttRecord(String version, List<Long> attfile,
                                                   Long taskId, String sessionId) {
        // Nothing is sent without a version and at least one file. Callers get null here, the same
        // as for a missing response, but an empty map when the service answers without data.
        if (WTCStringUtils.isEmpty(version) || WTCCollections.isEmpty(attfile)) {
            return null;
        }
        Map<String, Object> recallRequest = new HashMap<>(16);

        recallRequest.put("version", version);
        recallRequest.put(AttDataIntegrateConstants.ATTFILE, attfile);
        recallRequest.put(AttDataIntegrateConstants.SESSION_ID, sessionId);
        LOG.info("AttDataGenerate recallAttRecord recallRequest :{}", recallRequest);
        long startTime = System.currentTimeMillis();
        // Synchronous call to batchWithdrawAttBizData. The response is read as a map whose data
        // entry holds the success file ids and an errorinfo list.
        Map<String, Object> recallResponse = (Map) DispatchServiceHelper.invokeBizService("swc",
                AttDataIntegrateConstants.HSAS, AttDataIntegrateConstants.IATTINTEG_SERVICE, "batchWithdrawAttBizData", new Object[]{recallRequest});
        // endTime marks the end of the remote call, so the final debug log measures only the local
        // processing after it.
        long endTime = System.currentTimeMillis();
        if (LOG.isDebugEnabled()) {
            LOG.debug("AttDataGenerate batchWithdrawAttBizData cost time:{}", endTime - startTime);
        }
        if (recallResponse == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("AttDataGenerate recallAttRecord recallResponse is null");
            }
            return null;
        }

        LOG.info("AttDataGenerate recallAttRecord recallResponse :{}", recallResponse);
        Map<String, Object> data = (Map) recallResponse.get(AttDataIntegrateConstants.DATA);


        // 无返回数据时返回空结果
        if (CollectionUtils.isEmpty(data)) {
            return Collections.emptyMap();
        }
        List<Long> successfileid = (List<Long>) data.get(AttDataIntegrateConstants.SUCCESSFILE_IDS);
        if (WTCCollections.isEmpty(successfileid)) {
            // An absent success list becomes an empty, mutable list, so the state updates and the
            // returned map never see null.
            successfileid = Lists.newArrayListWithExpectedSize(attfile.size());
        }
        List<Map<String, Object>> failFileList = (List<Map<String, Object>>) data.get("errorinfo");
        Map<Long, List<String>> failMap = Maps.newHashMapWithExpectedSize(attfile.size());
        // Entries for the same attfileid merge into one list, and an entry with no errorcodes
        // still creates its key with an empty list. For example, two entries for file 101 with
        // [E1] and [E2] give 101 -> [E1, E2].
        if (!CollectionUtils.isEmpty(failFileList)) {
            failMap = Maps.newHashMapWithExpectedSize(failFileList.size());
            for (Map<String, Object> entry : failFileList) {
                if (WTCCollections.isEmpty(entry)) {
                    continue;
                }
                List<String> fileErrorCodes = failMap.computeIfAbsent((Long) entry.get("attfileid"), key -> new ArrayList<>());
                List<String> errorCodes = (List<String>) entry.get("errorcodes");
                if (!CollectionUtils.isEmpty(errorCodes)) {
                    fileErrorCodes.addAll(errorCodes);
                }
            }
        }


        // Both lists are filled first and written afterwards, so task detail and data info changes
        // reach the database as two batch updates.
        List<DynamicObject> taskDetailUpdateList = Lists.newArrayListWithExpectedSize(attfile.size());
        List<DynamicObject> taskDataInfoUpdateList = Lists.newArrayListWithExpectedSize(attfile.size());
        setWithDrawRecordState(taskId, successfileid, failMap, taskDetailUpdateList);
        // Only successful files have their data info rows moved to INTEGRATESTATU_FIVE; failed
        // files keep their data info status.
        setRecordStateEditiondet(version, successfileid, AttDataIntegrateConstants.INTEGRATESTATU_FIVE, taskDataInfoUpdateList);

        saveTaskDetail(taskDetailUpdateList);
        saveTaskDataInfo(taskDataInfoUpdateList);

        Map<String, List<Long>> recallMap = Maps.newHashMapWithExpectedSize(16);
        recallMap.put(AttDataIntegrateConstants.SUCCESSFILE_IDS, successfileid);
        // Error ids are every key of failMap, including files reported with no error codes, which
        // setWithDrawRecordState marks failed as well.
        recallMap.put(AttDataIntegrateConstants.ERRORFILE_IDS, Lists.newArrayList(failMap.keySet()));
        if (LOG.isDebugEnabled()) {
            LOG.debug("AttDataGenerate recallAttRecord cost time:{}", System.currentTimeMillis() - endTime);
        }
        return recallMap;
    }

    /**
     * 用户发起数据集成
     *
     * @param version        方案版本
     * @param fileQuantity   文件数量
     * @param creatorId      创建人ID
     * @param pushTimeMillis 操作时间
     * @param dataType       数据类型
     */
    public void attDataIntegratePush(String version, int fileQuantity, long creatorId, Long pushTimeMillis, String dataType) {
        // Same push, with the success flag dropped.
        attDataIntegratePushWithStatus(version, fileQuantity, creatorId, pushTimeMillis, dataType);
    }


    /**
     * 用户发起数据集成
     *
     * @param version        方案版本
     * @param fileQuantity   文件数量
     * @param creatorId      创建人ID
     * @param pushTimeMillis 操作时间
     * @param dataType       数据类型
     * @return boolean 是否成功
     */
    public boolean attDataIntegratePushWithStatus(String version, int fileQuantity, long creatorId, Long pushTimeMillis, String dataType) {
        Map<String, Object> resMap;
        LOG.info("AttDataGenerate attDataIntegratePush version:{}, fileQuantity:{}, creatorId:{},dataType:{}",
                version, fileQuantity, creatorId, dataType);
        Map<String, Object> publisherMap = new HashMap<>();
        publisherMap.put("version", version);
        publisherMap.put("fileQuantity", fileQuantity);
        publisherMap.put("creatorId", creatorId);
        publisherMap.put("dataType", dataType);
        // A thrown call leaves every record untouched and reports false; nothing is retried.
        try {
            resMap = (Map<String, Object>) WTCServiceHelper.invokeBizService("swc",
                    AttDataIntegrateConstants.HSAS,
                    AttDataIntegrateConstants.IATTINTEG_SERVICE,
                    "pushAttData", new Object[]{publisherMap});
        } catch (Exception ex) {
            LOG.warn("AttDataGenerate attDataIntegratePush invokeBizService:{}", ex.getMessage());
            return false;
        }
        // Runs whenever the call returned, whatever the response says, setting the integrate state
        // of the version to "B" with the push time.
        AttDataGenerateHelper.updateAttDataIntegrateState(version, "B", pushTimeMillis);

        // A response with success false is written into the records here, yet the method still
        // returns true. So true means the call was made, not that the push succeeded.
        setGlobalAttRecordState(resMap, version);
        return true;
    }

    /**
     * 回写集成状态
     *
     * @param recordState
     * @param version
     */
    private void setGlobalAttRecordState(Map<String, Object> recordState, String version) {
        if (recordState == null) {
            LOG.info("AttDataGenerate SalaryIntegrationService setGlobalAttRecordState recordState is null");
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("AttDataGenerate SalaryIntegrationService setGlobalAttRecordState recordState:{}", SerializationUtils.toJsonString(recordState));
        }
        if (WTCStringUtils.isEmpty(version)) {
            return;
        }
        Boolean status = (Boolean) recordState.get("success");
        // Only an explicit false counts as failure; a missing success flag leaves the records as
        // they are.
        if (status != null && !status) {
            String reasonCode = (String) recordState.get("errorCode");
            // The task is found from the version. Then every generated task detail and every data
            // info row of that version is marked failed with the returned errorCode, and the task
            // summary is refreshed afterwards.
            Long taskId = SeeAttDataHelper.getInstance().getTaskIdByVersion(version);
            setGlobalRecordFailStateWithId(reasonCode, taskId, version);
            AttDataGenerateHelper.updateAttDataIntegrate(taskId);
        }
    }

    public void sendGenerateMessage(DynamicObject[] dynamicObjects) {

    }

    /**
     * 全局集成初始化集成状态
     *
     * @param taskId        任务ID
     * @param fileId        考勤档案ID
     * @param integerStatus 集成状态
     */
    public void setRecordState(Long taskId, List<Long> fileId, String integerStatus, List<DynamicObject> taskDetailUpdateList) {
        // taskId is unboxed for the zero check, so a null id throws instead of returning. A zero
        // id or an empty file list means there is nothing to update.
        if (taskId == 0 || WTCCollections.isEmpty(fileId)) {
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("AttDataGenerate setRecordState taskId:{}, fileId:{}, integerStatus:{}",
                    taskId, SerializationUtils.toJsonString(fileId), integerStatus);
        }
        QFilter qFilter1 = new QFilter("taskid", "=", taskId);
        QFilter qFilter2 = new QFilter("attfileboid", "in", fileId);
        QFilter[] filters = {qFilter1, qFilter2};

        // Only id and integrstatus are loaded, which is enough for the later update. The rows are
        // not saved here.
        DynamicObject[] taskDetails = ATTDATA_TASKDETAIL_HELPER.query(WTCStringUtils.joinOnComma("id", "integrstatus"),
                filters);
        for (DynamicObject taskDetail : taskDetails) {
            taskDetail.set("integrstatus", integerStatus);
            taskDetailUpdateList.add(taskDetail);
        }

    }


    private void setWithDrawRecordState(Long taskId, List<Long> successfileId, Map<Long, List<String>> failfileMap, List<DynamicObject> taskDetailUpdateList) {
        // successfileId must be non-null even when only failures exist, since its size is read
        // below; recallAttRecord always supplies a list.
        if (taskId == 0 || (WTCCollections.isEmpty(successfileId) && WTCCollections.isEmpty(failfileMap))) {
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("AttDataGenerate setRecordState taskId:{}, successfileId:{}, failfileId:{}",
                    taskId, SerializationUtils.toJsonString(successfileId), failfileMap);
        }

        List<Long> allAttfileIds;
        // The query covers the union of failed and successful files, so one pass can set either
        // outcome.
        if (!CollectionUtils.isEmpty(failfileMap)) {
            allAttfileIds = Lists.newArrayListWithExpectedSize(successfileId.size() + failfileMap.size());
            allAttfileIds.addAll(failfileMap.keySet());
            allAttfileIds.addAll(successfileId);
        } else {
            allAttfileIds = Lists.newArrayListWithExpectedSize(successfileId.size());
            allAttfileIds.addAll(successfileId);
        }
        QFilter qFilter1 = new QFilter("taskid", "=", taskId);
        QFilter qFilter2 = new QFilter("attfileboid", "in", allAttfileIds);
        QFilter[] filters = {qFilter1, qFilter2};
        // The first query reads attfileboid for each detail id. The second, with the same filters,
        // loads the fields to change. The map links each loaded detail back to its file so failMap
        // can be consulted, and a duplicate id keeps its first file.
        DynamicObject[] taskDetails = ATTDATA_TASKDETAIL_HELPER.queryOriginalArray(WTCStringUtils.joinOnComma("id", "attfileboid"),
                filters);
        if (taskDetails == null || taskDetails.length == 0) {
            return;
        }
        Map<Long, Long> detailMap = Arrays.stream(taskDetails)
                .collect(Collectors.toMap(detail -> detail.getLong("id"), detail -> detail.getLong("attfileboid"), (oldValue, newValue) -> oldValue));

        DynamicObject[] taskDetailList = ATTDATA_TASKDETAIL_HELPER.query(WTCStringUtils.joinOnComma("id", "integrstatus", "withdrawresult", "withdrawexinfo"),
                filters);
        for (DynamicObject taskDetail : taskDetailList) {
            Long attfileBid = detailMap.get(taskDetail.get("id"));
            List<String> errorMsgList = failfileMap.get(attfileBid);
            // For example, with failMap {101: [E1, E2]} and successes [102], the detail of file
            // 101 gets FAIL and "E1,E2". The detail of file 102 gets SUCCESS, a single space as
            // its info and integrstatus INTEGRATESTATU_FIVE.
            if (errorMsgList != null) {
                taskDetail.set("withdrawresult", WithDrawResultEnum.FAIL.getCode());
                taskDetail.set("withdrawexinfo", WTCStringUtils.join(errorMsgList, ","));
            } else {
                taskDetail.set("withdrawresult", WithDrawResultEnum.SUCCESS.getCode());
                taskDetail.set("withdrawexinfo", " ");
                //如果撤回成功,同时更新集成状态
                taskDetail.set("integrstatus", AttDataIntegrateConstants.INTEGRATESTATU_FIVE);
            }
            taskDetailUpdateList.add(taskDetail);
        }

    }

    /**
     * 全局集成初始化集成状态
     *
     * @param taskId        任务ID
     * @param integrstatus  集成状态
     */
    public void setRecordState(Long taskId, String integrstatus) {
        // Unlike the list-based overload, this one loads full objects and saves them itself, and a
        // null taskId throws on unboxing.
        if (taskId == 0) {
            return;
        }
        LOG.info("AttDataGenerate setRecordState version:{}, integrstatus:{}", taskId, integrstatus);
        QFilter qFilter1 = new QFilter("taskid", "=", taskId);
        // Only details whose generstatus is GENSTATU_ONE are changed; the others of the task keep
        // their integrstatus.
        QFilter generStatusFilter = new QFilter("generstatus", "=", AttDataIntegrateConstants.GENSTATU_ONE);
        QFilter[] filters = {qFilter1, generStatusFilter};
        DynamicObject[] atteditiondet = ATTDATA_TASKDETAIL_HELPER.loadDynamicObjectArray(filters);
        for (DynamicObject dynamicObject : atteditiondet) {
            dynamicObject.set("integrstatus", integrstatus);
        }
        ATTDATA_TASKDETAIL_HELPER.save(atteditiondet);
    }

    /**
     * 更新搜索列表集成状态
     *
     * @param version       版本号
     * @param attFileBoId   考勤档ID
     * @param integerStatus 集成状态
     */
    public void setRecordStateEditiondet(String version, List<Long> attFileBoId,
                                         String integerStatus, List<DynamicObject> taskDataInfoUpdateList) {
        // A null version returns early, but an empty string is queried as it is.
        if (version == null || WTCCollections.isEmpty(attFileBoId)) {
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("AttDataGenerate setRecordStateEditiondet version:{}, boid:{}, integrstatus:{}",
                    version, SerializationUtils.toJsonString(attFileBoId), integerStatus);
        }
        QFilter qFilter1 = new QFilter("number", "=", version);
        QFilter qFilter2 = new QFilter("attfilebase", "in", attFileBoId);
        QFilter[] filters = {qFilter1, qFilter2};
        String select = WTCStringUtils.joinOnComma("id", "integrstatus", "abnreason");
        DynamicObject[] dataInfos = ATTDATA_DATAINFO_HELPER.query(select,
                filters);
        for (DynamicObject dynamicObject : dataInfos) {
            String dbInterStatus = dynamicObject.getString("integrstatus");

            //不下发状态的明细数据,不进行状态设置
            if (IntegrStatusEnum.NON.getCode().equals(dbInterStatus)) {
                continue;
            }
            dynamicObject.set("integrstatus", integerStatus);
            // Setting INTEGRATESTATU_FOUR also stamps abnreason with FAILSTATUS_3050; other
            // statuses leave abnreason as it was.
            if (HRStringUtils.equals(integerStatus, AttDataIntegrateConstants.INTEGRATESTATU_FOUR)) {
                dynamicObject.set("abnreason", BizDataFailStatusEnum.FAILSTATUS_3050.getCode());
            }
            taskDataInfoUpdateList.add(dynamicObject);
        }
    }

    /**
     * Each errorInfo entry must carry an attfileid and a non-null detail list of maps with id,
     * reasonCode and state. The files' task details become INTEGRATESTATU_THREE. The listed data
     * info rows get the reason code and THREE, or FOUR when state is 3.
     */
    public void setRecordStateWithId(List<Map<String, Object>> errorInfo, Long taskId, List<DynamicObject> taskDetailUpdateList, List<DynamicObject> taskDataInfoUpdateList) {
        if (CollectionUtils.isEmpty(errorInfo)) {
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("AttDataGenerate setRecordStateWithId errorinfo:{}", SerializationUtils.toJsonString(errorInfo));
        }
        List<Long> fids = new ArrayList<>(10);
        Map<Long, Object> allErrorMap = new HashMap<>(16);
        List<Long> failFiles = new ArrayList<>(10);
        for (Map<String, Object> errorMap : errorInfo) {
            List<Map<String, Object>> detail = (List<Map<String, Object>>) errorMap.get("detail");
            for (Map<String, Object> detailMap : detail) {
                fids.add((Long) detailMap.get("id"));
                // A repeated id keeps the last detail map seen.
                allErrorMap.put((Long) detailMap.get("id"), detailMap);

            }
            failFiles.add((Long) errorMap.get("attfileid"));
        }
        setRecordState(taskId, failFiles, AttDataIntegrateConstants.INTEGRATESTATU_THREE, taskDetailUpdateList);

        if (LOG.isDebugEnabled()) {
            LOG.debug("AttDataGenerate setRecordStateWithId fids:{}", SerializationUtils.toJsonString(fids));
            LOG.debug("AttDataGenerate setRecordStateWithId allErrorMap:{}", SerializationUtils.toJsonString(allErrorMap));
        }
        QFilter qFilter = new QFilter("id", "in", fids);
        String dataInfoSelect = WTCStringUtils.joinOnComma("id", "abnreason", "integrstatus");
        DynamicObject[] dataInfos = ATTDATA_DATAINFO_HELPER.query(dataInfoSelect,
                new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : dataInfos) {
            String dbInterStatus = dynamicObject.getString("integrstatus");

            //不下发状态的明细数据,不进行状态设置
            if (IntegrStatusEnum.NON.getCode().equals(dbInterStatus)) {
                continue;
            }
            Map<String, Object> objectMap = (Map<String, Object>) allErrorMap.get(dynamicObject.getLong("id"));
            if (objectMap != null) {
                dynamicObject.set("abnreason", objectMap.get("reasonCode"));
                dynamicObject.set("integrstatus", AttDataIntegrateConstants.INTEGRATESTATU_THREE);

                // String.valueOf lets an Integer 3 or the text "3" match, and a missing state
                // becomes "null" and keeps THREE. For example, {id: 7, reasonCode: R, state: 3}
                // leaves row 7 with abnreason R and INTEGRATESTATU_FOUR.
                String state = String.valueOf(objectMap.get("state"));
                // 状态为3时单独设置集成状态
                if (WTCStringUtils.equals(state, "3")) {
                    dynamicObject.set("integrstatus", AttDataIntegrateConstants.INTEGRATESTATU_FOUR);
                }
                taskDataInfoUpdateList.add(dynamicObject);
            }

        }

    }


    /**
     * 设置忽略后的集成状态
     *
     * @param ignoredInfo
     * @param taskId
     * @param version     版本号
     */
    public void setIgnoredInfoRecordStateWithId(List<Map<String, Object>> ignoredInfo, Long taskId, String version,
                                                List<DynamicObject> taskDetailUpdateList, List<DynamicObject> taskDataInfoUpdateList) {
        // Ignored entries have the same shape as error entries, but their files count as
        // successful, so their task details become INTEGRATESTATU_TWO.
        if (CollectionUtils.isEmpty(ignoredInfo)) {
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("AttDataGenerate setIgnoredInfoRecordStateWithId ignoredInfo:{}", SerializationUtils.toJsonString(ignoredInfo));
        }
        List<Long> fids = new ArrayList<>(10);
        Map<Long, Object> allIgnoredMap = new HashMap<>(16);
        List<Long> successFiles = new ArrayList<>(10);
        for (Map<String, Object> ignoredMap : ignoredInfo) {
            List<Map<String, Object>> detail = (List<Map<String, Object>>) ignoredMap.get("detail");
            for (Map<String, Object> detailMap : detail) {
                fids.add((Long) detailMap.get("id"));
                allIgnoredMap.put((Long) detailMap.get("id"), detailMap);

            }
            successFiles.add((Long) ignoredMap.get("attfileid"));
        }
        setRecordState(taskId, successFiles, AttDataIntegrateConstants.INTEGRATESTATU_TWO, taskDetailUpdateList);

        if (LOG.isDebugEnabled()) {
            LOG.debug("AttDataGenerate setRecordStateWithId fids:{}", SerializationUtils.toJsonString(fids));
            LOG.debug("AttDataGenerate setRecordStateWithId allIgnoredMap:{}", SerializationUtils.toJsonString(allIgnoredMap));
        }
        // Unlike the error path, rows are found by version and file. Every row of an ignored file
        // is touched, not only the listed ids.
        QFilter qFilter = new QFilter("number", "=", version);
        QFilter attfileQFilter = new QFilter("attfilebase", "in", successFiles);
        String dataInfoSelect = WTCStringUtils.joinOnComma("id", "abnreason", "integrstatus");
        DynamicObject[] dataInfos = ATTDATA_DATAINFO_HELPER.query(dataInfoSelect,
                new QFilter[]{qFilter, attfileQFilter});
        for (DynamicObject dynamicObject : dataInfos) {
            String dbInterStatus = dynamicObject.getString("integrstatus");

            //不下发状态的明细数据,不进行状态设置
            if (IntegrStatusEnum.NON.getCode().equals(dbInterStatus)) {
                continue;
            }
            Long id = dynamicObject.getLong("id");
            Map<String, Object> objectMap = (Map<String, Object>) allIgnoredMap.get(id);
            // Listed rows get the ignore reason and INTEGRATESTATU_FOUR, and the other rows of the
            // same files become INTEGRATESTATU_TWO. Since fids is a list, this check scans it once
            // per row. For example, file 101 with detail [{id: 7, reasonCode: R}] and data rows 7
            // and 8 gives row 7 R and FOUR, and row 8 TWO.
            if (fids.contains(id)) {
                if (objectMap != null) {
                    dynamicObject.set("abnreason", objectMap.get("reasonCode"));
                    dynamicObject.set("integrstatus", AttDataIntegrateConstants.INTEGRATESTATU_FOUR);
                }
            } else {
                dynamicObject.set("integrstatus", AttDataIntegrateConstants.INTEGRATESTATU_TWO);
            }
            taskDataInfoUpdateList.add(dynamicObject);
        }

    }



    /**
     * Marks a whole version as failed. Task details go through the saving setRecordState overload.
     * Then every data info row of the version is updated, with no NON rows skipped, and saved
     * directly.
     */
    private void setGlobalRecordFailStateWithId(String reasonCode, Long taskId, String version) {

        LOG.info("AttDataGenerate setRecordStateWithId reasonCode:{}", reasonCode);
        setRecordState(taskId, AttDataIntegrateConstants.INTEGRATESTATU_THREE);

        QFilter qFilter = new QFilter("number", "=", version);
        DynamicObject[] atteditiondet = ATTDATA_DATAINFO_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : atteditiondet) {
            dynamicObject.set("abnreason", reasonCode);
            dynamicObject.set("integrstatus", AttDataIntegrateConstants.INTEGRATESTATU_THREE);
        }
        ATTDATA_DATAINFO_HELPER.save(atteditiondet);
    }


    /**
     * Writes the collected rows in one update; an empty list passes an empty array.
     */
    public void saveTaskDetail(List<DynamicObject> lists) {
        ATTDATA_TASKDETAIL_HELPER.update(lists.toArray(new DynamicObject[0]));
    }

    /**
     * Counterpart of saveTaskDetail for the data info rows gathered by setRecordStateEditiondet
     * and the two WithId setters.
     */
    public void saveTaskDataInfo(List<DynamicObject> lists) {
        ATTDATA_DATAINFO_HELPER.update(lists.toArray(new DynamicObject[0]));
    }

}
