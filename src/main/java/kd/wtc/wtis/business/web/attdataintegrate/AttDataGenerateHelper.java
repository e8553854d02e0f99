/*
 * Maintains attendance-data integration tasks: it builds attendance data rows from grouped
 * results, records each task detail's generation outcome, and recounts people and files to refresh
 * the task header and its subtask. Generation runs through generateAttDetailDataNew, which writes
 * data rows and detail statuses in one transaction. updateAllAttDataGenerates then tallies those
 * details by employee and by file boid into the header object and the subtask, and advances the
 * subtask state. Pushing is bracketed by updateAttDataIntegrateState, which stores the push start
 * time, and updateAttDataIntegrate, which recounts integration outcomes and, once nothing waits or
 * pushes, closes the task and turns the start into elapsed time. All state lives in the database,
 * reached through static service helpers over the task, detail and data entities.
 */
package kd.wtc.wtis.business.web.attdataintegrate;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.Transactional;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.wtc.wtbs.business.caltask.common.WTCCalSubTaskEntity;
import kd.wtc.wtbs.business.person.WTCAssignmentQuerySupport;
import kd.wtc.wtbs.business.task.common.WTCTaskDetailStatus;
import kd.wtc.wtbs.business.task.common.WTCTaskStateTransfer;
import kd.wtc.wtbs.business.task.enums.TaskCategoryEnum;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.ImmutableList;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtis.business.attdata.task.AttDataTaskExtHelper;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.common.model.AttDetailsDto;
import kd.wtc.wtis.common.model.AttFileGroupDto;
import kd.wtc.wtis.enums.IntegrStatusEnum;
import kd.wtc.wtis.enums.WithDrawStauteEnum;

/**
 * Holds only static helpers; the service helpers below are shared by every call and no per-call
 * state is kept in fields.
 */
public class AttDataGenerateHelper {

    /**
     * Detail-entity helper used to load and update a subtask's details during generation;
     * attDataDetServiceHelper wraps the same entity and serves the read queries.
     */
    private static HRBaseServiceHelper taskDetailHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
    /**
     * Task header helper: headers are loaded by id, number or version and written back with update
     * or updateOne.
     */
    private static HRBaseServiceHelper attDataGenerateServiceHelper = new HRBaseServiceHelper("wtis_payatttask");
    private static HRBaseServiceHelper attDataDetServiceHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
    /**
     * Helper for generated attendance data rows; it supplies empty objects and is the target of
     * batch saves and filtered deletes.
     */
    private static HRBaseServiceHelper payAttDataInfoHelper = new HRBaseServiceHelper("wtis_payattdatainfo");

    private static final Log LOG = LogFactory.getLog(AttDataGenerateHelper.class);

    /***
     * 查询生成人数
     * 将各个人员之下的记录聚集在同一个Map里
     *
     * @param attFileList    考勤档案
     * @param attFileSource 考勤档案归属 A生成 C写回
     * @return Map <Long, List < DynamicObject>> 每一条数据是一个人下的所有记录
     */
    private static Map<Long, List<DynamicObject>> attFileSort(List<DynamicObject> attFileList,
                                                              String attFileSource) {
        // Groups rows by employee id. The source flag picks the field: generation rows carry a
        // referenced employee (employee.id), while the raw query in builtAttDataGenerate returns
        // employee as a plain id. Any other source leaves the id at 0, so all rows land in one
        // group.
        Map<Long, List<DynamicObject>> attPersonMap = new HashMap<>(16);
        for (DynamicObject attFile : attFileList) {
            long attPersonId = 0L;
            if ("A".equals(attFileSource)) {
                attPersonId = attFile.getLong("employee.id");
            } else if ("C".equals(attFileSource)) {
                attPersonId = attFile.getLong("employee");
            }
            // 将记录加到当前人的分组下
            List<DynamicObject> attFileByPerson = attPersonMap.get(attPersonId) == null ? new ArrayList<>(10) : attPersonMap.get(attPersonId);
            attFileByPerson.add(attFile);
            attPersonMap.put(attPersonId, attFileByPerson);
        }
        return attPersonMap;
    }

    /**
     * Counts people by generation outcome and writes the totals to the header object and the
     * subtask, then asks the task state machine to move the subtask on. The header is only changed
     * in memory and is returned for the caller to save. A refused state transfer throws
     * IllegalArgumentException after all counts have been set.
     */
    public static DynamicObject updateAttDataGenerate(DynamicObject attDataGenerate,
                                                      Map<Long, List<DynamicObject>> attPersonMap,
                                                      WTCCalSubTaskEntity subTask) {

        int genSuccessNumCount = 0;
        int genSuccessFlag = 0;
        int genFailNumCount = 0;
        boolean isGenFail = false;

        Set<Map.Entry<Long, List<DynamicObject>>> attPersonEntries = attPersonMap.entrySet();

        // Any record with generstatus 0 makes the person failed. Example: records [1,1] are one
        // success and [1,0] one failure. A person whose records carry neither value counts in
        // neither, so they end up in the not-run figure.
        for (Map.Entry<Long, List<DynamicObject>> attPersonEntry : attPersonEntries) {
            List<DynamicObject> attFileByPerson = attPersonEntry.getValue();

            for (DynamicObject attFile : attFileByPerson) {
                String generStatus = attFile.getString("generstatus");
                if ("0".equals(generStatus)) {
                    isGenFail = true;
                } else if (AttDataIntegrateConstants.GENSTATU_ONE.equals(generStatus)) {
                    genSuccessFlag++;
                }
            }
            //失败人数加一
            if (isGenFail) {
                genFailNumCount++;
            }
            //成功人数:各个人员之下的记录无失败且有一个成功就是成功
            if (!isGenFail && genSuccessFlag > 0) {
                genSuccessNumCount++;
            }

            // Flags are reset per person; without this, one person's failure or success count
            // would carry into the next.
            isGenFail = false;
            genSuccessFlag = 0;
        }


        // 总执行人数
        int allGenExNum = attDataGenerate.getInt("totalattperson");

        // 已执行人数
        attDataGenerate.set("runattperson", genSuccessNumCount + genFailNumCount);

        // 成功人数
        attDataGenerate.set("succeedattperson", genSuccessNumCount);

        // 失败人数
        attDataGenerate.set("failedattperson", genFailNumCount);

        // 未执行人数
        attDataGenerate.set("notrunattperson", allGenExNum - genSuccessNumCount - genFailNumCount);

        // File-level counts go only to the subtask; the header's file fields are not touched here.
        setAttFileNum(attPersonMap, attDataGenerate, subTask);
        //写入子任务
        subTask.setSucceedAttPerson(genSuccessNumCount);
        subTask.setFailedAttPerson(genFailNumCount);
        subTask.setRunAttPerson(subTask.getSucceedAttPerson() + subTask.getFailedAttPerson());
        // Not-run is derived from the header total, not counted. Example: a total of 10 with 6
        // succeeded and 3 failed gives 1, for both the header and the subtask.
        subTask.setNotRunAttPerson(allGenExNum - genSuccessNumCount - genFailNumCount);
        // Must follow all subtask setters, because the subtask entity with its new counts is
        // passed to the state transfer.
        boolean success = WTCTaskStateTransfer.transferToSpecialStateSub(subTask.getId(), subTask.getTaskId(),
                subTask, "wtis_payatt");
        if (!success) {
            throw new IllegalArgumentException(ResManager.loadKDString("子任务状态异常。", "TieExporterStdImpl_8", "wtc-wtis-business", new Object[0]));
        }


        // 返回待保存的主数据
        return attDataGenerate;
    }

    /**
     * 设置应用档案数量
     *
     * @param attPersonMap map
     */
    private static void setAttFileNum(Map<Long, List<DynamicObject>> attPersonMap, DynamicObject attDataGenerate, WTCCalSubTaskEntity subTask) {
        // 将同一个boid的水平或者垂直拆成一组
        Map<Long, List<DynamicObject>> boid2Files = new HashMap<>();
        Collection<List<DynamicObject>> values = attPersonMap.values();
        for (List<DynamicObject> value : values) {
            // Rows are keyed by attfileboid.id, so the several detail rows of one file (its
            // horizontal or vertical splits) form one group; groups from all people are merged
            // into one map.
            Map<Long, List<DynamicObject>> boid2PartFiles = value.stream().collect(Collectors.groupingBy(dyn -> dyn.getLong("attfileboid.id")));
            boid2Files.putAll(boid2PartFiles);
        }
        int genSuccessNumCount = 0;
        int genSuccessFlag = 0;
        int genFailNumCount = 0;
        boolean isGenFail = false;


        Set<Map.Entry<Long, List<DynamicObject>>> entries = boid2Files.entrySet();

        // Same outcome rule as for people, applied per file: any 0 fails the file, otherwise any 1
        // makes it succeed. Example: a file with rows [1,1,0] counts as one failed file.
        for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
            List<DynamicObject> attFileByBoid = entry.getValue();

            for (DynamicObject attFile : attFileByBoid) {
                String generStatus = attFile.getString("generstatus");
                if ("0".equals(generStatus)) {
                    isGenFail = true;
                } else if (AttDataIntegrateConstants.GENSTATU_ONE.equals(generStatus)) {
                    genSuccessFlag++;
                }
            }
            //失败档案数加一
            if (isGenFail) {
                genFailNumCount++;
            }
            //成功档案数:同一档案之下的记录无失败且有一个成功就是成功
            if (!isGenFail && genSuccessFlag > 0) {
                genSuccessNumCount++;
            }

            isGenFail = false;
            genSuccessFlag = 0;
        }
        // 总档案数
        int allGenExNum = attDataGenerate.getInt("totalattfile");
        //写入子任务表单
        subTask.setSucceedAttFile(genSuccessNumCount);
        subTask.setFailedAttFile(genFailNumCount);
        subTask.setRunAttFile(subTask.getSucceedAttFile() + subTask.getFailedAttFile());
        // Not-run files are the header's totalattfile minus succeeded and failed files.
        subTask.setNotRunAttFile(allGenExNum - genSuccessNumCount - genFailNumCount);
    }

    /**
     * Entry point after generation: groups the detail rows by employee.id and refreshes counts on
     * subTaskDyn and subTask. subTaskDyn is changed in place and the returned reference is
     * dropped, so the caller must persist it.
     */
    public static void updateAllAttDataGenerates(
            List<DynamicObject> detailDyns,
            DynamicObject subTaskDyn,
            WTCCalSubTaskEntity subTask) {

        Map<Long, List<DynamicObject>> attPersonMap = attFileSort(detailDyns, "A");

        updateAttDataGenerate(subTaskDyn, attPersonMap, subTask);
    }

    /**
     * Sets the same status on every task header whose number is in the list and writes them in one
     * batch; numbers without a header simply match nothing.
     */
    public static void updateAttDataStatus(List<String> numberList, String status) {
        QFilter filter = new QFilter("number", "in", numberList);

        DynamicObject[] attDataGenerates = attDataGenerateServiceHelper.loadDynamicObjectArray(filter.toArray());

        for (DynamicObject attDataGenerate : attDataGenerates) {
            attDataGenerate.set("status", status);
        }
        attDataGenerateServiceHelper.update(attDataGenerates);
    }


    /**
     * 更新考勤汇总集成主表
     *
     * @param taskId 考勤数据集成任务 - id
     */
    public static void updateAttDataIntegrate(Long taskId) {
        // Uses the attendance-push category, so the push-finished hook runs when integration
        // completes; with no push time given, the elapsed time comes from the stored start.
        updateAttDataIntegrate(taskId, null, null, TaskCategoryEnum.WTIS_ATTPUSH.getCode());
    }

    /**
     * 更新考勤汇总集成主表
     *
     * @param taskId         考勤数据集成任务 - id
     * @param pushTimeMillis 推送时间 毫秒值
     * @param pushDate       上次推送时间
     */
    public static void updateAttDataIntegrate(Long taskId, Long pushTimeMillis, Date pushDate) {
        updateAttDataIntegrate(taskId, pushTimeMillis, pushDate, TaskCategoryEnum.WTIS_ATTPUSH.getCode());
    }


    /**
     * 更新考勤汇总集成主表
     *
     * @param taskId           考勤数据集成任务 - id
     * @param pushTimeMillis   推送时间 毫秒值
     * @param pushDate         上次推送时间
     * @param taskCategoryCode 任务分类code
     */
    public static void updateAttDataIntegrate(Long taskId, Long pushTimeMillis, Date pushDate, String taskCategoryCode) {
        // The header is recounted in memory and saved here; any push-finished hook inside the
        // builder has already run before this save.
        DynamicObject attDataGenerate = builtAttDataGenerate(taskId, pushTimeMillis, pushDate, taskCategoryCode);
        if (attDataGenerate == null) {
            return;
        }
        attDataGenerateServiceHelper.updateOne(attDataGenerate);
    }


    /**
     * Recounts integration results per person for one task and fills the header's integration
     * fields. When nothing is waiting or pushing, it also closes the integration and may record
     * elapsed time. The object is returned unsaved.
     */
    private static DynamicObject builtAttDataGenerate(Long taskId, Long pushTimeMillis, Date pushDate, String taskCategoryCode) {
        // 根据任务ID加载主任务
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject attDataGenerate = attDataGenerateServiceHelper.loadDynamicObject(filter);

        // 根据任务ID查询已生成成功的明细的集成状态
        QFilter attDataFilter = new QFilter("taskid", "=", taskId);
        // Only rows that generated successfully take part, so people whose generation failed
        // affect none of the integration counts.
        attDataFilter.and(new QFilter("generstatus", "=", AttDataIntegrateConstants.GENSTATU_ONE));
        DynamicObject[] attDataDets = attDataDetServiceHelper.queryOriginalArray("integrstatus,employee",
                attDataFilter.toArray());
        //将考勤数据按人分组，用于求人数
        List<DynamicObject> attDataDetList = new ArrayList<>(10);
        Collections.addAll(attDataDetList, attDataDets);
        // The raw query returns employee as a plain id, hence source C.
        Map<Long, List<DynamicObject>> attPersonMap = attFileSort(attDataDetList, "C");


        int inSuccessNumCount = 0;
        int inSuccessFlag = 0;
        int inFailNumCount = 0;
        boolean isInFail = false;
        boolean isInEct = false;
        int inWithDrawNumCount = 0;
        int inWithDrawNumFlag = 0;
        int notInNum = 0;
        Set<Map.Entry<Long, List<DynamicObject>>> attPersonEntries = attPersonMap.entrySet();
        boolean existPushIngStatue = false;

        //按人统计
        for (Map.Entry<Long, List<DynamicObject>> attPersonEntry : attPersonEntries) {

            List<DynamicObject> attFileByPerson = attPersonEntry.getValue();

            for (DynamicObject attFile : attFileByPerson) {
                String integrStatus = attFile.getString("integrstatus");

                //存在准备推送或推送中的记录
                if (WTCStringUtils.equals(integrStatus, AttDataIntegrateConstants.INTEGRATESTATU_ZERO) || WTCStringUtils.equals(integrStatus, IntegrStatusEnum.PUSHING.getCode())) {
                    existPushIngStatue = true;
                }

                // Per record: 3 marks the person failed, 2 or 4 count toward success and 6 marks
                // them not integrated. The check for 5 sits outside this chain, so it is evaluated
                // for every record.
                if (AttDataIntegrateConstants.INTEGRATESTATU_THREE.equals(integrStatus)) {
                    // 失败
                    isInFail = true;

                } else if (AttDataIntegrateConstants.INTEGRATESTATU_TWO.equals(integrStatus) || AttDataIntegrateConstants.INTEGRATESTATU_FOUR.equals(integrStatus)) {
                    inSuccessFlag++;
                } else {
                    if (IntegrStatusEnum.NON.getCode().equals(integrStatus)) {
                        isInEct = true;
                    }
                }
                if (AttDataIntegrateConstants.INTEGRATESTATU_FIVE.equals(integrStatus)) {
                    // 已撤回
                    inWithDrawNumFlag++;
                }
            }
            // 失败
            if (isInFail) {
                inFailNumCount++;
            }
            // 未集成
            if (isInEct) {
                notInNum++;
            }
            // 成功人数
            if (inSuccessFlag == attFileByPerson.size()) {
                inSuccessNumCount++;
            }
            // 撤回人数
            if (inWithDrawNumFlag == attFileByPerson.size()) {
                inWithDrawNumCount++;
            }
            // Per-person flags reset here so the next person starts clean.
            isInFail = false;
            isInEct = false;
            inSuccessFlag = 0;
            inWithDrawNumFlag = 0;
        }
        // 总执行人数
        int allInExNum = attDataGenerate.getInt("allinexnum");
        // 已执行人数
        attDataGenerate.set("inexnum", inSuccessNumCount + inFailNumCount);
        // 成功人数
        attDataGenerate.set("insuccessnum", inSuccessNumCount);
        // 失败人数
        attDataGenerate.set("infailnum", inFailNumCount);
        //撤回人数
        attDataGenerate.set("inwithdrawnum", inWithDrawNumCount);
        // 未集成人数
        attDataGenerate.set("notinexnum", notInNum);
        // 上次推送时间
        if (pushDate != null) {
            attDataGenerate.set(AttDataIntegrateConstants.LAST_PUSH_TIME, pushDate);
        }

        //撤回状态
        if (inWithDrawNumCount != 0) {
            if (inSuccessNumCount == 0) {
                attDataGenerate.set("withdrawstatus", WithDrawStauteEnum.ALL.getCode());
            } else {
                attDataGenerate.set("withdrawstatus", WithDrawStauteEnum.PARTIALLY.getCode());
            }
        } else {
            attDataGenerate.set("withdrawstatus", " ");
        }

        //不存在准备推送或推送中的记录时视为集成完成
        if (!existPushIngStatue) {
            // Completion writes C and derives the business status from successful people against
            // failed plus not-integrated people.
            attDataGenerate.set("integratestatus", AttDataIntegrateConstants.INTEGRATESTATU_C);
            attDataGenerate.set(AttDataIntegrateConstants.INTEGRATEBUSSTATUS,
                    SeeAttDataHelper.getInstance().getStatusByNums(inSuccessNumCount, inFailNumCount + notInNum, 0));
            // Falls back to inconsumetime, which updateAttDataIntegrateState filled with the push
            // start in epoch milliseconds.
            Long pushTime = pushTimeMillis;
            if (pushTime == null) {
                pushTime = attDataGenerate.getLong("inconsumetime");
            }

            // 推送开始时间在一天之内时记录耗时
            if (pushTime > System.currentTimeMillis() - ChronoUnit.DAYS.getDuration().toMillis()) {
                attDataGenerate.set("inconsumetime", (System.currentTimeMillis() - pushTime));
            }

            // 考勤推送任务结束处理
            if (TaskCategoryEnum.WTIS_ATTPUSH.getCode().equals(taskCategoryCode)) {
                AttDataTaskExtHelper.attPushTaskFinished(taskId);
            }
        }

        return attDataGenerate;


    }

    /**
     * Opens the form in a new main tab and passes the map as custom params. The two known form ids
     * get a caption built from the version entry; other forms get no caption set here.
     */
    public static void showDetailPage(Map<String, Object> paramHashMap, String formId, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);

        if ("wtis_seeattcreatedata".equals(formId)) {
            showParameter.setCaption(IntegrationKDString.seeCreateDate((String) paramHashMap.get("version")));
        } else if ("wtis_seeattintegrdata".equals(formId)) {
            showParameter.setCaption(IntegrationKDString.seeIntDate((String) paramHashMap.get("version")));
        }

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParams(paramHashMap);
        // Appending the record id to the current page id gives each record its own page id.
        if (paramHashMap.get("id") != null) {
            showParameter.setPageId(view.getPageId() + paramHashMap.get("id"));
        }
        view.showForm(showParameter);

    }

    /**
     * 获取任务状态详情对应的生成集成详情
     *
     * @param filter filter
     * @return DynamicObject[]
     */
    public static DynamicObject[] getAttFileIdByFilter(Long taskId, QFilter filter) {
        // Always restricts to the task; the extra filter is optional, and null means all details
        // of the task. Full detail objects are loaded, not only ids.
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
        qFilters.add(new QFilter("taskid", "=", taskId));
        if (null != filter) {
            qFilters.add(filter);
        }
        return attDataDetServiceHelper.loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
    }

    /**
     * 批量生成普通档案集成明细
     *
     * @param taskDyn                   任务
     * @param attFileGroupDtos          批量生成数据
     * @param attFileBoId2DetailId      attFileBoId与WtisPayAttTaskDetail映射
     * @param subTaskId                 子任务id
     * @param orgid                     任务管理单元
     * @param attPeriodName             考勤期间名称
     * @return WtisPayAttTaskDetail的集合
     */
    @Transactional
    public static List<DynamicObject> generateAttDetailDataNew(DynamicObject taskDyn, List<AttFileGroupDto> attFileGroupDtos, Map<Long, Long> attFileBoId2DetailId,
                                                   Long subTaskId, Long orgid, String attPeriodName) {
        //收集待入参的detailDyns
        List<DynamicObject> attFileVersionDoList = new ArrayList<>(attFileGroupDtos.size());
        // Version, rule and period come from the task header and are stamped onto every new data
        // row.
        String version = taskDyn.getString("version");
        Long integrationrule = taskDyn.getLong("integrationrule.id");
        Long attperiodentry = taskDyn.getLong("attperiodentry.id");

        // 需要已生成判断的
        List<Long> attFileIds = attFileGroupDtos.stream().map(AttFileGroupDto::getAttfileid).collect(Collectors.toList());

        // 查询已生成的明细表数据  以attfilebase→attdata
        Map<Long, List<DynamicObject>> existAttFileIdToDataMap = loadAttEditionDetDataMap(integrationrule, attperiodentry, attFileIds);
        LOG.info("AttDataGenerate existAttFileIdList : {}", existAttFileIdToDataMap.keySet());

        // 记录处于已生成状态的明细id 及其已生成的任务号
        Map<Long, String> needFailId2TaskNumberMap = new HashMap<>(attFileGroupDtos.size());
        // 记录生成失败的明细id 与其失败原因
        Map<Long, String> notExcuteId2Msg = new HashMap<>(attFileGroupDtos.size());
        // 更新任务反馈详情表
        for (AttFileGroupDto attFile : attFileGroupDtos) {
            List<AttDetailsDto> attDetails = attFile.getAttDetails();
            int index = 0;
            // No details: status 2 keeps the group's own message, and any other status is reported
            // as no result for the period.
            if (WTCCollections.isEmpty(attDetails)) {
                // 为空 生成失败 期间无结果 status=2视为未执行
                if (2 == attFile.getStatus()) {
                    // 失败原因
                    notExcuteId2Msg.put(attFileBoId2DetailId.get(attFile.getAttfileid()), attFile.getMsg());
                } else {
                    // 否则 期间无结果
                    notExcuteId2Msg.put(attFileBoId2DetailId.get(attFile.getAttfileid()), IntegrationKDString.notResultError(attPeriodName));
                }
                continue;
            }

            List<DynamicObject> attFileVersionCheckList = new ArrayList<>(attDetails.size());
            //生成失败的入库处理
            if (2 == attFile.getStatus()) {
                // 失败原因
                notExcuteId2Msg.put(attFileBoId2DetailId.get(attFile.getAttfileid()), attFile.getMsg());
                continue;
            }
            // Ids are reserved for every detail up front; index advances only when a row is
            // actually built.
            long[] ids = getIds(attDetails);
            for (AttDetailsDto attDetail : attDetails) {
                // 已执行判断
                if (existAttFileIdToDataMap.containsKey(attFile.getAttfileid())) {
                    List<DynamicObject> dataInfoDys = existAttFileIdToDataMap.get(attFile.getAttfileid());
                    // 已生成，则无需后续的组装
                    Long taskDetailId = attFileBoId2DetailId.get(attFile.getAttfileid());
                    needFailId2TaskNumberMap.put(taskDetailId, null != dataInfoDys && dataInfoDys.size() > 0 ? dataInfoDys.get(0).getString("number") : "");
                    continue;
                }
                DynamicObject attFileDetailData = payAttDataInfoHelper.generateEmptyDynamicObject();
                final Long id = ids[index++];
                // Links the data row to the task detail of its file through the boid-to-detail
                // map.
                attFileDetailData.set("taskdetail", attFileBoId2DetailId.get(attFile.getAttfileid()));
                packageAttFileDetailData(version, integrationrule, attperiodentry, attFile, attDetail, attFileDetailData, id);
                attFileVersionCheckList.add(attFileDetailData);
            }
            if (!attFileVersionCheckList.isEmpty()) {
                attFileVersionDoList.addAll(attFileVersionCheckList);
            }
        }

        // 查找员工身份关系信息已撤销的档案
        Set<Long> discardEpRelBoIds = getDiscardEpRelBoIds(attFileBoId2DetailId.keySet(), taskDyn);
        // Boids become detail ids so they can be compared with task detail ids below.
        Set<Long> discardDetailIds = discardEpRelBoIds.stream().map(attFileBoId2DetailId::get).collect(Collectors.toSet());
        DynamicObject[] taskDetails;
        try {
            // All details of the subtask are loaded, including any for files absent from
            // attFileGroupDtos.
            taskDetails = taskDetailHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("subtaskid", "=", subTaskId)});

            for (DynamicObject taskDetail : taskDetails) {
                long taskDetailId = taskDetail.getLong("id");
                // Prior generation takes precedence over a failure message. A detail found in
                // neither map is marked successful, with integration status zero and integration
                // allowed.
                if (needFailId2TaskNumberMap.containsKey(taskDetailId)) {
                    taskDetail.set("taskdetailstate", WTCTaskDetailStatus.NOT_ACCOUNT.getCode());
                    taskDetail.set("exinfo", ResManager.loadKDString("已在任务号：%s下生成了数据，无法重复生成，可前往已生成的任务下进行处理。", "AttDataGenerateHelper_3", "wtc-wtis-business", new Object[]{needFailId2TaskNumberMap.get(taskDetailId)}));
                    taskDetail.set("generstatus", AttDataIntegrateConstants.GENSTATU_TWO);
                    taskDetail.set(AttDataIntegrateConstants.INTEGR_DOWN, Boolean.FALSE);
                } else if (notExcuteId2Msg.get(taskDetail.getLong("id")) != null) {
                    taskDetail.set("taskdetailstate", WTCTaskDetailStatus.NOT_ACCOUNT.getCode());
                    taskDetail.set("exinfo", notExcuteId2Msg.get(taskDetail.getLong("id")));
                    taskDetail.set("generstatus", AttDataIntegrateConstants.GENSTATU_TWO);
                    taskDetail.set(AttDataIntegrateConstants.INTEGR_DOWN, Boolean.FALSE);
                } else {
                    taskDetail.set("taskdetailstate", WTCTaskDetailStatus.SUCCESS.getCode());
                    taskDetail.set("generstatus", AttDataIntegrateConstants.GENSTATU_ONE);
                    taskDetail.set("integrstatus", AttDataIntegrateConstants.INTEGRATESTATU_ZERO);
                    if (discardDetailIds.contains(taskDetail.getLong("id"))) {
                        // 身份关系已撤销的档案仍视为成功，仅记录提示信息
                        taskDetail.set("exinfo", IntegrationKDString.discardEmpPosRel());
                    }
                    taskDetail.set(AttDataIntegrateConstants.INTEGR_DOWN, Boolean.TRUE);
                }
                // Every detail gets the current user and the task's management org, whatever its
                // outcome.
                taskDetail.set("creator", RequestContext.get().getCurrUserId());
                taskDetail.set("org", orgid);
            }

            // 插入考勤数据至数据表
            if (WTCCollections.isNotEmpty(attFileVersionDoList)) {
                payAttDataInfoHelper.save(attFileVersionDoList.toArray(new DynamicObject[0]));
            }
            // 更新明细表
            taskDetailHelper.update(taskDetails);
        } catch (Exception e) {
            // Logs the version and rethrows, so the transactional boundary sees the failure and
            // can roll back both writes.
            LOG.error("AttDataGenerate Fail Numbers : {}", version, e);
            throw e;
        }
        // Returns the updated subtask details, which updateAllAttDataGenerates can then count.
        return Arrays.asList(taskDetails);
    }

    /**
     * 封装考勤数据
     *
     * @param number            版本号number
     * @param integrationrule   集成规则
     * @param attperiodentry    考勤期间
     * @param attFile           组装数据
     * @param attDetail         考勤明细数据
     * @param attFileDetailData 待封装考勤数据
     * @param id                雪花id
     */
    public static void packageAttFileDetailData(String number, Long integrationrule, Long attperiodentry, AttFileGroupDto attFile, AttDetailsDto attDetail, DynamicObject attFileDetailData, Long id) {
        // id must already be allocated for this entity, as getIds does; the number parameter
        // receives the task version.
        attFileDetailData.set("id", id);
        attFileDetailData.set("number", number);
        attFileDetailData.set("integrationrule", integrationrule);
        attFileDetailData.set("attperiodentry", attperiodentry);
        attFileDetailData.set("datatype", 0);
        // When called from generateAttDetailDataNew, this status is never 2, because failed groups
        // are filtered out before rows are built.
        attFileDetailData.set("generstatus", attFile.getStatus());
        attFileDetailData.set("attfilebase", attFile.getAttfileid());
        attFileDetailData.set("attfile", attDetail.getAttFileId());
        // idcode reuses the row id. Example: id 123 gives WTC_123, so the two always stay in step.
        final String idCode = "WTC_" + id;
        attFileDetailData.set("idcode", idCode);

        attFileDetailData.set("attitem", attDetail.getAttItemId());
        attFileDetailData.set("value", attDetail.getValue());
        // valuestr keeps the value as plain decimal text without an exponent. Example: 1E+2 is
        // stored as 100.
        attFileDetailData.set("valuestr", attDetail.getValue().toPlainString());
        attFileDetailData.set("perperiodbegindate", attDetail.getSumBeginDate());
        attFileDetailData.set("perperiodenddate", attDetail.getSumEndDate());
        attFileDetailData.set("perperiodenddate", attDetail.getSumEndDate());
        attFileDetailData.set("owndate", attDetail.getOwnDate());
        attFileDetailData.set("datasource", attDetail.getDataType());
        attFileDetailData.set("sealopertime", attDetail.getStorageDate());
        attFileDetailData.set("settleinfo", attDetail.getSettleInfoId());
        attFileDetailData.set("creator", RequestContext.get().getCurrUserId());

        // 封装人员员工信息
        attFileDetailData.set("departmentvid",attDetail.getDepartmentVid());
        attFileDetailData.set("affiliateadminorgvid", attDetail.getAffiliateadminorgVid());
        attFileDetailData.set("departmentvid", attDetail.getDepartmentVid());
        attFileDetailData.set("companyvid", attDetail.getCompanyVid());
        attFileDetailData.set("positionvid", attDetail.getPositionVid());
        attFileDetailData.set("jobvid", attDetail.getJobVid());
        attFileDetailData.set("employee", attDetail.getEmployeeId());
        attFileDetailData.set("assignment", attDetail.getAssignmentId());
        attFileDetailData.set("empposorgrel", attDetail.getEmpposorgrelId());
        attFileDetailData.set("isprimary", attDetail.getIsprimary());
    }

    /**
     * Returns only the file keys of loadAttEditionDetDataMap, one per file that has existing data.
     */
    public static List<Long> loadAttEditionDetData(Long integrationrule, Long attperiodentry, List<Long> attFileIds) {
        Map<Long, List<DynamicObject>> dataMap = loadAttEditionDetDataMap(integrationrule, attperiodentry, attFileIds);
        return new ArrayList<>(dataMap.keySet());
    }

    /**
     * 根据输入条件查询已生成的DynamicObject集合
     *
     * @param integrationrule 集成规则
     * @param attperiodentry  考勤期间
     * @param attFileIds        考勤档案集合
     * @return Map<Long, List < DynamicObject>> attFile-attDataGenerateList
     */
    public static Map<Long, List<DynamicObject>> loadAttEditionDetDataMap(Long integrationrule, Long attperiodentry, List<Long> attFileIds) {
        QFilter q1 = new QFilter("integrationrule.id", "=", integrationrule);
        QFilter q2 = new QFilter("attperiodentry.id", "=", attperiodentry);
        QFilter q3 = new QFilter("attfilebase.boid", "in", attFileIds);
        QFilter q4 = new QFilter("generstatus", "=", AttDataIntegrateConstants.GENSTATU_ONE);
        // Rows in integration states 3, 4, 5 or 6 do not count as existing, so files whose data
        // reached those states can be generated again.
        QFilter q5 = new QFilter("integrstatus", "not in", ImmutableList.of(AttDataIntegrateConstants.INTEGRATESTATU_THREE, AttDataIntegrateConstants.INTEGRATESTATU_FOUR, AttDataIntegrateConstants.INTEGRATESTATU_FIVE, IntegrStatusEnum.NON.getCode()));
        // 按照档案+期间+规则+已生成成功且未失败/撤回等状态查询
        DynamicObject[] existList = payAttDataInfoHelper.loadDynamicObjectArray(new QFilter[]{q1, q2, q3, q4, q5});
        // 按档案id分组
        return Arrays.stream(existList).collect(Collectors.groupingBy(obj -> obj.getLong("attfilebase.id")));
    }

    private static long[] getIds(List<AttDetailsDto> attDetails) {
        // Reserves one id per detail in a single call, so the array length matches the list size.
        return ORM.create().genLongIds("wtis_payattdatainfo", attDetails.size());
    }


    /**
     * 删除任务下已生成的考勤数据
     *
     * @param taskId 任务id
     */
    public static void deleteAttEditionDetByNumber(Long taskId) {
        // 根据任务id查找整个批次的明细id集合
        Map<Long, List<Long>> detailIdsByTaskIds = SeeAttDataHelper.getInstance().getDetailIdsByTaskIds(Collections.singletonList(taskId));
        List<Long> detailIds = detailIdsByTaskIds.getOrDefault(taskId, Collections.emptyList());
        QFilter deleteFilterTaskDetailData = new QFilter("taskdetail", "in", detailIds);
        payAttDataInfoHelper.deleteByFilter(deleteFilterTaskDetailData.toArray());
    }

    /**
     * 根据任务id回退已生成的计算数据
     *
     * @param taskId 任务id
     */
    public static void rollBackDataByNumber(Long taskId) {
        // Rollback is deletion only; task and detail statuses are left as they are.
        deleteAttEditionDetByNumber(taskId);
        LOG.info("AttDataGenerate deleteAttEditionDetByNumber version : {}", taskId);
    }

    public static void updateAttDataIntegrateState(String attDataNumber, String state, Long pushTimeMillis) {
        // The header is found by version; this runs when a push starts.
        QFilter filter = new QFilter("version", "=", attDataNumber);

        DynamicObject attDataGenerate = attDataGenerateServiceHelper.loadDynamicObject(filter);
        attDataGenerate.set("integratestatus", state);
        // inconsumetime holds the push start in epoch milliseconds until builtAttDataGenerate
        // converts it into elapsed time.
        if (pushTimeMillis == null) {
            attDataGenerate.set("inconsumetime", System.currentTimeMillis());
        } else {
            attDataGenerate.set("inconsumetime", pushTimeMillis);
        }
        attDataGenerate.set(AttDataIntegrateConstants.LAST_PUSH_TIME, HRDateTimeUtils.getNowDateTime());
        // Marks the business status as running and saves at once.
        attDataGenerate.set(AttDataIntegrateConstants.INTEGRATEBUSSTATUS, AttDataIntegrateConstants.RUNNING);
        attDataGenerateServiceHelper.updateOne(attDataGenerate);
    }

    /**
     * wtbs档案权限校验
     *
     * @param attFileIds 考勤档案boid集合
     * @return 有权限的考勤档案boid集合
     */
    public static List<Long> checkPermission(List<Long> attFileIds) {
        // 生成安管自有查询参数
        AttFileF7QueryParam param = new AttFileF7QueryParam(false);
        // Org permission is checked against the wtte app, using the data form and its attfile
        // field. The query is restricted to the given boids and to the usable statuses 0 and -1.
        param.setOrgAuthCheck(true);
        param.setAppId("wtte");
        param.setFormId("wtis_payattdatainfo");
        param.setPermField("attfile");
        param.setSetBoIds(new HashSet<>(attFileIds));
        param.setProperties("id,boid");
        param.setUsableStatus(Sets.newHashSet("0", "-1"));
        List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFilesByCustomAuth(param);
        // One boid per returned row, with no deduplication; input boids without access are simply
        // absent.
        return attFiles.stream().map(dynamicObject -> dynamicObject.getLong("boid")).collect(Collectors.toList());
    }

    public static boolean hasOpPerm(String formId, String permItemId, Object pkId) {
        // With no explicit app number, the form's own app is used.
        return hasOpPerm(formId, permItemId, pkId, null);
    }

    /**
     * 功能权限校验
     */
    public static boolean hasOpPerm(String formId, String permItemId, Object pkId, String authAppNumber) {
        Long userId = RequestContext.get().getCurrUserId();
        String bizAppNumber;
        // An explicit app number overrides the app read from the form's metadata.
        if (WTCStringUtils.isNotEmpty(authAppNumber)) {
            bizAppNumber = authAppNumber;
        } else {
            bizAppNumber = FormMetadataCache.getFormConfig(formId).getAppId();
        }
        boolean hasPerm = PermissionServiceHelper.checkPermission(userId, bizAppNumber, formId, permItemId);
        // The data rule is checked only after the function permission passes, and only for a
        // concrete record.
        if (hasPerm && pkId != null) {
            QFilter[] qfilters = new QFilter[]{new QFilter("id", "=", pkId)};
            hasPerm = PermissionServiceHelper.matchDataRule(userId, bizAppNumber, formId, permItemId, qfilters);
        }
        return hasPerm;
    }

    /**
     * 查询入参期间关联的员工身份关系信息已撤销的档案boId
     */
    private static Set<Long> getDiscardEpRelBoIds(Set<Long> attFileBoIds, DynamicObject taskDyn) {
        // 查询入参对应考勤档案
        AttFileF7QueryParam attFileQueryParam = new AttFileF7QueryParam(false);
        // All file versions in the task period are queried, not just the current one, and without
        // org permission filtering.
        attFileQueryParam.setSetBoIds(attFileBoIds);
        attFileQueryParam.setBeCurrent(Boolean.FALSE);
        attFileQueryParam.setOrgAuthCheck(false);
        attFileQueryParam.setStartDate(taskDyn.getDate("attperiodentry.begindate"));
        attFileQueryParam.setEndDate(taskDyn.getDate("attperiodentry.enddate"));
        attFileQueryParam.setProperties(WTCStringUtils.joinOnComma("id", "empposorgrel.id", "boid"));
        List<DynamicObject> attFileDyList = AttFileQueryServiceImpl.getInstance().queryAttFilesByCustomAuth(attFileQueryParam);
        if (WTCCollections.isEmpty(attFileDyList)) {
            return Collections.emptySet();
        }
        // 有身份关系信息的集合
        Set<Long> empposorgrelIdSet = attFileDyList.stream().map(dyn -> dyn.getLong("empposorgrel.id"))
                .filter(id -> id != 0).collect(Collectors.toSet());
        if (WTCCollections.isEmpty(empposorgrelIdSet)) {
            return Collections.emptySet();
        }
        // 身份关系信息detail
        Map<Long, DynamicObject> jobDetailsMapByIds = WTCAssignmentQuerySupport.queryJobDetailsMapByIds(empposorgrelIdSet, "id,isdeleted");
        // 是否存在已删除的身份关系
        return attFileDyList.stream().filter(dyn -> {
            long empposorgrelId = dyn.getLong("empposorgrel.id");
            return empposorgrelId != 0
                    && (!jobDetailsMapByIds.containsKey(empposorgrelId)
                    || jobDetailsMapByIds.get(empposorgrelId).getBoolean("isdeleted"));
        }).map(dyn -> dyn.getLong("boid")).collect(Collectors.toSet());
    }

}
