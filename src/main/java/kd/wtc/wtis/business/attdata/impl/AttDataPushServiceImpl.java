/*
 * Checks whether an attendance integration task, looked up by its version, may be uploaded, and
 * then runs the upload either in the current thread or through IntegrationService. The shared
 * private dispatch validates the task record and finds attendance files whose seal time disagrees
 * with their settle archive date. It then packs the task id, version, special set, data-source
 * flag and error ids into a form cache. On the list path that cache is copied into the page cache,
 * because closeBack later rebuilds the upload parameters from it. The list flow runs in order:
 * storage-date confirmation (only when error ids exist), then scope confirmation, then an
 * asynchronous upload. Its completion callback refreshes the list or opens the result page.
 */
package kd.wtc.wtis.business.attdata.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.bean.annotations.SingletonBean;
import kd.wtc.wtbs.common.constants.WTCBaseKDString;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtis.business.attdata.service.IAttDataPushService;
import kd.wtc.wtis.business.attdata.service.IntegrationService;
import kd.wtc.wtis.business.attdata.task.AttDataPushTask;
import kd.wtc.wtis.business.punchcarddata.WTISSystemParamQueryUtil;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.entity.AttPushAndValidResp;

/**
 * 上传考勤档案实现类
 */
@SingletonBean
public class AttDataPushServiceImpl implements IAttDataPushService {
    /**
     * Bound to the "wtis_payattpushtask" entity and used only to load the task record by its
     * version; built once in the constructor and shared by every call.
     */
    private final HRBaseServiceHelper attDataGenerateServiceHelper;

    /**
     * 构造函数中先进行各类初始化操作
     */
    public AttDataPushServiceImpl() {
        this.attDataGenerateServiceHelper = new HRBaseServiceHelper("wtis_payattpushtask");
    }


    /**
     * List entry point: needs exactly one selected row and exactly one task record, and shows
     * pushSingleError otherwise (for example two selected rows, or one row with two records).
     * Validation failures appear as a tip notification rather than an exception.
     */
    @Override
    public void dispatch(AbstractFormPlugin abstractFormPlugin, DynamicObject[] attDatas, List<Long> attFileList) {
        IListView listView = (IListView) abstractFormPlugin.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // With no selection it returns without any notification.
        if (selectedRows.isEmpty()) return;

        // 列表选择的行
        List<Object> idList = Lists.newArrayListWithExpectedSize(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            idList.add(selectedRow.getPrimaryKeyValue());
        }
        if (attDatas == null || attDatas.length == 0) {
            return;
        }

        if (idList.size() == 1 && attDatas.length == 1) {
            DynamicObject attData = attDatas[0];
            AttPushAndValidResp pushResp = null;
            try {
                // Validation only: the upload starts after the confirmation pages, in closeBack.
                // Any exception from the inner dispatch, including the record query, is replaced
                // by a KDBizException with a generic message and the original cause is not
                // attached.
                pushResp = dispatch(attData.getString("version"), null, null);
            } catch (Exception e) {
                throw new KDBizException(WTCBaseKDString.dispatchError());
            }

            // 上传之前先进行校验
            if (!pushResp.isSuccess()) {
                listView.showTipNotification(pushResp.getErrMsg());
                return;
            }

            Map<String, String> formCache = pushResp.getFormCache();
            // closeBack reads TASK_ID, TASK_VERSION, the error id string, "specialset" and the
            // data-source flag from the page cache. Without this copy the upload after the
            // confirmation page would be built from nulls.
            formCache.forEach((key, value) -> abstractFormPlugin.getPageCache().put(key, value));

            // The error id string is null when no file was flagged, so the storage confirmation is
            // skipped and the scope page opens directly.
            if (WTCStringUtils.isNotEmpty(formCache.get(AttDataIntegrateConstants.ATTFILE_ERR_IDSET_STR))) {
                this.openStorageConfirm(formCache.get(AttDataIntegrateConstants.ATTFILE_ERR_IDSET_STR), pushResp.getAllAttfileBid(), abstractFormPlugin);
            } else {
                // 弹出核对范围页面
                this.openPushScopeConfirm(abstractFormPlugin);
            }
        } else {
            listView.showTipNotification(IntegrationKDString.pushSingleError());
        }
    }

    /**
     * Asynchronous variant: the upload is handed to IntegrationService and the response carries
     * only the validation outcome and the form cache.
     */
    @Override
    public AttPushAndValidResp dispatch(String version, String pushType) {
        return dispatch(version, pushType, false);
    }

    /**
     * Synchronous variant: the upload runs in the calling thread and its result map is returned in
     * the response.
     */
    @Override
    public AttPushAndValidResp pushSyn(String version, String pushType) {
        return dispatch(version, pushType, true);
    }

    /**
     * 上传的同步异步流程
     * @param version
     * @param pushType
     * @param isSyn null validates only and uploads nothing
     * @return
     */
    private AttPushAndValidResp dispatch(String version, String pushType, Boolean isSyn) {
        // 校验点
        if (WTCStringUtils.isEmpty(version)) {
            // An empty or null version is rejected before any query is made.
            return new AttPushAndValidResp(IntegrationKDString.paramNotValidError());
        }
        // Loads the single task whose version matches; a null result is turned into
        // taskNotExistError by getErrPushList.
        DynamicObject attData = this.attDataGenerateServiceHelper.loadDynamicObject(new QFilter("version", "=", version).toArray());
        AttPushAndValidResp pushResp = this.getErrPushList(attData);
        if (!pushResp.isSuccess()) {
            return pushResp;
        }
        // 所有的考勤档案Bid
        List<Object> allAttfileBid = Lists.newArrayListWithExpectedSize(16);
        Map<String, String> formCache = new HashMap<>(5);
        // 有整理标签，才支持判断存档日期
        Set<String> attfileErrorIdSet = this.getErrorStorageDateAttfile(attData, allAttfileBid);
        pushResp.setAttfileErrorIdSet(attfileErrorIdSet);
        pushResp.setAllAttfileBid(allAttfileBid);

        formCache.put(AttDataIntegrateConstants.TASK_ID, attData.getString("id"));
        formCache.put(AttDataIntegrateConstants.TASK_VERSION, attData.getString("version"));
        formCache.put("specialset", attData.getString("integrationrule.specialset"));
        // The flag is "2" only when the rule data source is "A" and IS_SUM_COMP is false. For
        // example, source "A" with IS_SUM_COMP true gives "1", and any other source gives "1".
        formCache.put(AttDataIntegrateConstants.INTEGRATIONRULE_DATASOURCE, (HRStringUtils.equals(attData.getString(AttDataIntegrateConstants.INTEGRATIONRULE_DATASOURCE), "A")
                && !attData.getBoolean(AttDataIntegrateConstants.IS_SUM_COMP)) ? "2" : "1");
        // Flagged ids are joined with commas, for example {101, 205} becomes "101,205" in HashSet
        // iteration order; an empty set stores null instead of an empty string.
        formCache.put(AttDataIntegrateConstants.ATTFILE_ERR_IDSET_STR, WTCCollections.isNotEmpty(attfileErrorIdSet)
                ? WTCStringUtils.join(new ArrayList<>(attfileErrorIdSet), ",") : null);
        pushResp.setFormCache(formCache);
        if (isSyn == null) {
            return pushResp;
        }

        try {
            // Parameters are taken from the form cache rather than from the record, so the
            // synchronous, asynchronous and closeBack paths all use the same values.
            Map<String, Object> paramsMap = builtParamsMap(pushType, formCache.get(AttDataIntegrateConstants.TASK_ID), formCache.get(AttDataIntegrateConstants.TASK_VERSION),
                    formCache.get(AttDataIntegrateConstants.ATTFILE_ERR_IDSET_STR), formCache.get("specialset"), formCache.get(AttDataIntegrateConstants.INTEGRATIONRULE_DATASOURCE));
            if (isSyn) {
                // A fresh task object is used for each call. dealWithPush fills attfileBidSet and
                // result in place, and only result is passed back to the caller.
                AttDataPushTask attDataPushTask = new AttDataPushTask();
                attDataPushTask.setHandleTask(false);
                Set<Long> attfileBidSet = Sets.newLinkedHashSetWithExpectedSize(16);
                Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
                attDataPushTask.dealWithPush(paramsMap, attfileBidSet, result);
                //返回结果
                pushResp.setResult(result);
            } else {
                // No form plugin is passed here, unlike in closeBack, which passes the plugin that
                // will receive the completion callback.
                IntegrationService.getInstance().dispatch(paramsMap, null);
            }

            return pushResp;
        } catch (Exception e) {
            // Failures in building parameters or in running the upload also surface only as the
            // generic dispatch error.
            throw new KDBizException(WTCBaseKDString.dispatchError());
        }
    }

    /**
     * Routes closed pages by action id. The scope page's return value becomes pushType for an
     * asynchronous upload. A storage page return of "success" leads on to the scope page.
     * PUSH_TASK_CLOSE_BACK is the action id that builtParamsMap registers for task completion.
     */
    @Override
    public void closeBack(AbstractFormPlugin abstractFormPlugin, ClosedCallBackEvent closedCallBackEvent) {
        if (AttDataIntegrateConstants.PAGE_WTIS_PUSHCONFIRM.equals(closedCallBackEvent.getActionId())) {
            try {
                // A null return means the scope page closed without a choice, so nothing is
                // uploaded.
                if (closedCallBackEvent.getReturnData() != null) {
                    IntegrationService.getInstance().dispatch(this.builtParamsMap(closedCallBackEvent.getReturnData(),
                            abstractFormPlugin.getPageCache().get(AttDataIntegrateConstants.TASK_ID),
                            abstractFormPlugin.getPageCache().get(AttDataIntegrateConstants.TASK_VERSION),
                            abstractFormPlugin.getPageCache().get(AttDataIntegrateConstants.ATTFILE_ERR_IDSET_STR),
                            abstractFormPlugin.getPageCache().get("specialset"),
                            abstractFormPlugin.getPageCache().get(AttDataIntegrateConstants.INTEGRATIONRULE_DATASOURCE)), abstractFormPlugin);
                }
            } catch (Exception e) {
                throw new KDBizException(WTCBaseKDString.dispatchError());
            }
        } else if (AttDataIntegrateConstants.PAGE_WTIS_STORAGE_CONFIRM.equals(closedCallBackEvent.getActionId())) {
            // Any return other than the exact string "success" ends the flow without an upload.
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                // 弹出核对范围页面
                this.openPushScopeConfirm(abstractFormPlugin);
            }
        } else if (WTCStringUtils.equals(closedCallBackEvent.getActionId(), AttDataIntegrateConstants.PUSH_TASK_CLOSE_BACK)) {
            this.taskCallBack(closedCallBackEvent.getReturnData(), abstractFormPlugin);
        }
    }

    /**
     * 回调
     *
     * @param returnData
     * @param abstractFormPlugin
     */
    private void taskCallBack(Object returnData, AbstractFormPlugin abstractFormPlugin) {
        // Only a Map holding a String under "taskinfo" is acted on; any other shape is silently
        // ignored.
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            Object taskInfoStringResult = result.get(AttDataIntegrateConstants.TASKINFO);
            if (taskInfoStringResult == null) {
                return;
            }
            if (taskInfoStringResult instanceof String) {
                this.openPushResultView(taskInfoStringResult, abstractFormPlugin);
            }
        }
    }

    /**
     * 反序列化返回结果
     *
     * @param taskInfoStringResult
     * @param abstractFormPlugin
     */
    private void openPushResultView(final Object taskInfoStringResult, final AbstractFormPlugin abstractFormPlugin) {
        // Deserializes the TaskInfo JSON. While TaskClientProxy still reports the task as
        // existing, the list is only refreshed. Once it no longer exists and is marked ended, the
        // result page opens with the task's data and the list is refreshed.
        IListView listView = (IListView) abstractFormPlugin.getView();
        String taskInfoStr = (String) taskInfoStringResult;
        if (WTCStringUtils.isNotEmpty(taskInfoStr)) {
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            //任务存在则刷新当前单据
            if (TaskClientProxy.isExistTask(taskInfo.getId())) {
                // Returning here means the result page is never opened while the task still
                // exists.
                listView.invokeOperation("refresh");
                return;
            }
            // 任务结束打开任务结果界面
            if (taskInfo.isTaskEnd()) {
                this.openPushResult(taskInfo.getData(), abstractFormPlugin);
                //刷新列表单据
                listView.invokeOperation("refresh");
            }
        }
    }

    /**
     * 打开上传结果页面
     *
     * @param data
     * @param abstractFormPlugin
     */
    private void openPushResult(final String data, final AbstractFormPlugin abstractFormPlugin) {
        // The close callback uses the action id "wtis_pushresult", which none of closeBack's
        // branches match, so closing the result page triggers nothing there.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("wtis_pushresult");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(abstractFormPlugin, "wtis_pushresult"));
        formShowParameter.setCustomParam("data", data);
        IListView listView = (IListView) abstractFormPlugin.getView();
        listView.showForm(formShowParameter);
    }

    /**
     * 构造上传任务参数
     * @param pushType
     * @param taskId
     * @param taskVersion
     * @param attFileErrIdSetStr
     * @param specialset
     * @param datasource
     * @return
     */
    private Map<String, Object> builtParamsMap(final Object pushType, final String taskId, final String taskVersion,
                                               final String attFileErrIdSetStr, final String specialset, final String datasource) {
        //上传参数构造
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        // The user id is read when the map is built. On the closeBack path that is the user who
        // closed the scope page.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // Besides the task data, the map carries the task and click class names as plain strings,
        // so renaming either class means changing these literals. It also carries the callback
        // action id that closeBack matches and a title built from the version.
        params.put(AttDataIntegrateConstants.TASK_ID, taskId);
        params.put("currentUserId", currentUserId);
        params.put(AttDataIntegrateConstants.ATTFILE_ERR_IDSET_STR, attFileErrIdSetStr);
        params.put(AttDataIntegrateConstants.TASK_VERSION, taskVersion);
        params.put("pushType", pushType);
        params.put("specialSet", specialset);
        params.put(AttDataIntegrateConstants.INTEGRATIONRULE_DATASOURCE, datasource);
        // 类完整类名
        params.put(AttDataIntegrateConstants.TASK_CLASS_NAME, "kd.wtc.wtis.business.attdata.task.AttDataPushTask");
        // 点击上传接入页面
        params.put(AttDataIntegrateConstants.CLICK_CLASS_NAME, "kd.wtc.wtis.business.attdata.task.click.PushTaskClick");
        // 回调标识
        params.put(AttDataIntegrateConstants.ACTION_ID, AttDataIntegrateConstants.PUSH_TASK_CLOSE_BACK);
        // 任务标题
        params.put(AttDataIntegrateConstants.TITLE_NAME, IntegrationKDString.pushGenerateData((String) params.get(AttDataIntegrateConstants.TASK_VERSION)));
        return params;
    }

    /**
     * 打开存档时间确认页面
     *
     * @param attfileErrorIdSet
     * @param allAttfileBid
     * @param abstractFormPlugin
     */
    private void openStorageConfirm(String attfileErrorIdSet, List<Object> allAttfileBid, final AbstractFormPlugin abstractFormPlugin) {
        // Ids and total count are passed as strings: for 3 flagged files out of 40, the page
        // receives "40" as allAttfileNum. Closing it with "success" continues to the scope page.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(AttDataIntegrateConstants.PAGE_WTIS_STORAGE_CONFIRM);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(AttDataIntegrateConstants.ATTFILE_ERR_IDSET_STR, attfileErrorIdSet);
        formShowParameter.setCustomParam("allAttfileNum", String.valueOf(allAttfileBid.size()));
        formShowParameter.setCloseCallBack(new CloseCallBack(abstractFormPlugin, AttDataIntegrateConstants.PAGE_WTIS_STORAGE_CONFIRM));
        IListView listView = (IListView) abstractFormPlugin.getView();
        listView.showForm(formShowParameter);
    }

    /**
     * 移到核对界面
     */
    private void openPushScopeConfirm(AbstractFormPlugin abstractFormPlugin) {
        // The value this page returns on close becomes the pushType of the upload that closeBack
        // starts.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(AttDataIntegrateConstants.PAGE_WTIS_PUSHCONFIRM);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(abstractFormPlugin, AttDataIntegrateConstants.PAGE_WTIS_PUSHCONFIRM));
        IListView listView = (IListView) abstractFormPlugin.getView();
        listView.showForm(formShowParameter);
    }

    /**
     * 校验任务是否允许上传
     *
     * @param attData
     * @return
     */
    private AttPushAndValidResp getErrPushList(DynamicObject attData) {
        // Checks run in this order and the first failure is returned: the record exists,
        // succeedattperson is above zero, the creator is the current user, the task id is not in
        // IntegrationService's cache list, and the business status allows an upload.
        if (null == attData) {
            return new AttPushAndValidResp(IntegrationKDString.taskNotExistError());
        }
        if (attData.getInt("succeedattperson") <= 0) {
            return new AttPushAndValidResp(IntegrationKDString.noSucceedAttPersonError());
        }
        long currentUserId = UserServiceHelper.getCurrentUserId();
        String version = attData.getString("version");
        // 不支持上传别人的任务
        long creatorId = attData.getLong("creator.id");
        if (creatorId != currentUserId) {
            return new AttPushAndValidResp(IntegrationKDString.pushMySelfIntegrate(version));
        }
        List<Long> cacheList = IntegrationService.getInstance().getCacheList();
        Long taskId = attData.getLong("id");
        // An id present in the cache list is rejected with the same pushCom message used for
        // disallowed statuses.
        if (cacheList.contains(taskId)) {
            return new AttPushAndValidResp(IntegrationKDString.pushCom(version));
        }
        // 后台上传 判断上传间隔时间,最后上传间隔
        String integrateBusStatus = attData.getString(AttDataIntegrateConstants.INTEGRATEBUSSTATUS);
        // A running task may be uploaded again only once the last upload time plus pushLapse
        // minutes lies before now. With a last upload at 10:00 and a 30-minute lapse, a call at
        // 10:20 or at exactly 10:30 is rejected and one at 10:31 passes. A null last upload time
        // always passes.
        if (AttDataIntegrateConstants.RUNNING.equals(integrateBusStatus)) {
            Date lastPushTime = attData.getDate(AttDataIntegrateConstants.LAST_PUSH_TIME);
            int pushLapse = WTISSystemParamQueryUtil.getPushLapse();
            if (lastPushTime != null) {
                // 若上传间隔时间+最后上传时间 大于 当前时间，则说明上传时间没有超过间隔时间 不能进行新一轮数据上传
                if (HRDateTimeUtils.addMinute(lastPushTime, pushLapse).compareTo(HRDateTimeUtils.getNowDateTime()) >= 0) {
                    return new AttPushAndValidResp(IntegrationKDString.resetPushSplit(version, pushLapse));
                }
            }
        } else if (!AttDataIntegrateConstants.NOTEXECUTE.equals(integrateBusStatus)) {
            // Every status other than RUNNING and NOTEXECUTE is rejected.
            return new AttPushAndValidResp(IntegrationKDString.pushCom(version));
        }
        // The success response carries the task id and has its error message unset.
        return new AttPushAndValidResp(attData.getLong("id"));
    }


    /**
     * 封装存档日期错误的考勤档案
     * 上传没有来的放在其他
     * 未封存和存档时间不一致放在被修改记录中
     *
     * @param attData
     * @param allAttfileBid
     * @return
     */
    private Set<String> getErrorStorageDateAttfile(DynamicObject attData, List<Object> allAttfileBid) {
        // Gathers the task's detail rows in "wtis_payattdatainfo" whose number equals the version
        // and whose generstatus is GENSTATU_ONE, then loads their settle records from
        // "wtte_settleinfo". Details are grouped by attendance file and checked against those
        // settle records. The early returns for no details or no settle records leave
        // allAttfileBid empty and return no flagged files.
        Set<String> attfileErrorId = Sets.newHashSetWithExpectedSize(16);
        // 只有当规则特殊设置包含D才会执行此选项
        if (this.isExistSpecal(attData, AttDataIntegrateConstants.SPECIAL_SET_D)) {
            String version = attData.getString("version");
            QFilter filter = new QFilter("number", "=", version);
            filter.and(new QFilter("generstatus", "=", AttDataIntegrateConstants.GENSTATU_ONE));
            HRBaseServiceHelper attDataInfoServiceHelper = new HRBaseServiceHelper("wtis_payattdatainfo");
            // 查询所有当前任务里的生效的数据
            DynamicObject[] attDataDets = attDataInfoServiceHelper.queryOriginalArray("settleinfo,attfilebase,sealopertime,owndate", filter.toArray());
            if (attDataDets == null || attDataDets.length == 0) {
                return attfileErrorId;
            }

            HRBaseServiceHelper settleInfoServiceHelper = new HRBaseServiceHelper("wtte_settleinfo");
            // Settle ids are collected into a set, so details that share a settle record cause
            // only one lookup.
            QFilter idfilter = new QFilter("id", "in", Arrays.asList(attDataDets).stream().map(ob -> ob.getLong("settleinfo")).collect(Collectors.toSet()));
            DynamicObject[] settleInfos = settleInfoServiceHelper.queryOriginalArray("id,busstatus,storagedate", new QFilter[]{idfilter});
            if (settleInfos == null || settleInfos.length == 0) {
                return attfileErrorId;
            }

            // Grouped by id so each detail's settle record can be found by key; each list holds
            // one record because ids are unique.
            Map<Long, List<DynamicObject>> settleInfosMap = Arrays.asList(settleInfos).stream().collect(Collectors.groupingBy(ob -> ob.getLong("id")));
            Map<Long, List<DynamicObject>> attfileDeatilMap = Arrays.asList(attDataDets).stream().collect(Collectors.groupingBy(ob -> ob.getLong("attfilebase")));
            // Every attendance file with an active detail is counted here, flagged or not; the
            // storage page uses this count as the total.
            allAttfileBid.addAll(attfileDeatilMap.keySet());
            //构建错误id
            builtAttfileErrorIds(attfileDeatilMap, attfileErrorId, settleInfosMap);
        }
        return attfileErrorId;
    }

    /**
     * 判断特征项是否存在于规则中
     *
     * @param attData
     * @return
     */
    private boolean isExistSpecal(DynamicObject attData, String matchValue) {
        // A plain substring test, so the match value is found anywhere in the special set text; a
        // null special set means no match.
        String matchStr = attData.getString("integrationrule.specialset");
        if (matchStr == null) {
            return false;
        }
        return matchStr.contains(matchValue);
    }

    /**
     * 构建有问题的考勤档案Bid
     *
     * @param attfileDeatilMap
     * @param attfileErrorId
     * @param settleInfosMap
     */
    private void builtAttfileErrorIds(Map<Long, List<DynamicObject>> attfileDeatilMap,
                                      Set<String> attfileErrorId,
                                      Map<Long, List<DynamicObject>> settleInfosMap) {
        // 判断时间是否异常 就在这里判断
        for (Map.Entry<Long, List<DynamicObject>> detail : attfileDeatilMap.entrySet()) {
            // Only the first detail row of each attendance file is checked, and later rows for the
            // same file are ignored.
            if (WTCCollections.isEmpty(detail.getValue())) {
                continue;
            }
            DynamicObject dynamicObject = detail.getValue().get(0);
            if (dynamicObject == null) {
                continue;
            }
            // The id is stored as the string form of the raw attfilebase value, which is what gets
            // comma-joined into ATTFILE_ERR_IDSET_STR.
            String attfileId = String.valueOf(dynamicObject.get("attfilebase"));
            List<DynamicObject> settleDynamicObjectList = settleInfosMap.get(dynamicObject.getLong("settleinfo"));
            // A detail whose settle record was not found is flagged.
            if (WTCCollections.isEmpty(settleDynamicObjectList)) {
                attfileErrorId.add(attfileId);
                continue;
            }
            DynamicObject settleDynamicObject = settleDynamicObjectList.get(0);
            String busStatus = settleDynamicObject.getString("busstatus");
            Date sealOperTime = dynamicObject.getDate("sealopertime");
            Date storageDate = settleDynamicObject.getDate("storagedate");
            // 未封存的放被修改记录中，且封存时间和存档时间不对的也放被修改中
            if (HRStringUtils.equals(busStatus, "0") || !isMatchOperTime(sealOperTime, storageDate)) {
                // A file is flagged when its settle busstatus is "0" or when its seal time does
                // not exactly equal the settle storage date.
                attfileErrorId.add(attfileId);
            }
        }
    }

    /**
     * 判断封存时间和存档时间是否符合
     *
     * @param sealOperTime
     * @param storageDate
     * @return
     */
    private boolean isMatchOperTime(Date sealOperTime, Date storageDate) {
        // Either value missing counts as a mismatch. Otherwise the two values must be exactly
        // equal, so a seal time one second after the storage date still flags the file.
        if (sealOperTime == null || storageDate == null) {
            return false;
        }
        if (sealOperTime.compareTo(storageDate) != 0) {
            return false;
        }
        return true;
    }
}
