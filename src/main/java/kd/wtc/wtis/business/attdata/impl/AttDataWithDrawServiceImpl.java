/*
 * Checks whether an attendance-collection push task may be withdrawn, and starts the withdrawal as
 * a background integration task. Both entry points call checkWithDraw: dispatch comes from a form
 * or list view, and dispatchAttWithDraw looks the task up by version. checkWithDraw returns either
 * a message with a display-type code or a success response that carries the dispatch parameters
 * for IntegrationService. It also records the task id in IntegrationService's cache list, so a
 * repeated request for the same task gets a message and is not dispatched again. When the progress
 * dialog closes, closeBack receives the serialized TaskInfo. openResultView then either refreshes
 * the view, or, once the task has ended, deletes the sub-task record and opens the result.
 */
package kd.wtc.wtis.business.attdata.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.task.common.WTCTaskBusinessStatusEnum;
import kd.wtc.wtbs.common.bean.annotations.SingletonBean;
import kd.wtc.wtbs.common.constants.WTCBaseKDString;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtis.business.attdata.service.IAttDataPushService;
import kd.wtc.wtis.business.attdata.service.IntegrationService;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.entity.AttWithDrawAndValidResp;

/**
 * description: 考勤归集撤回接口实现类
 *
 */
@SingletonBean
public class AttDataWithDrawServiceImpl implements IAttDataPushService {

    /**
     * 分发请求方法
     *
     * @param abstractFormPlugin    调用集成服务的视图引用
     * @param attDatas              待分发的考勤归集数据列表 不可为空
     * @param attFileList           撤回考勤档案列表 若不为空则表示选择某些档案数据进行撤回
     */
    @Override
    public void dispatch(AbstractFormPlugin abstractFormPlugin, DynamicObject[] attDatas, List<Long> attFileList) {
        // The two flags are always opposite. A list view must pass exactly one row. A form view
        // must instead pass a non-empty archive list.
        AttWithDrawAndValidResp withDrawAndValidResp = checkWithDraw(attDatas, attFileList, abstractFormPlugin.getView() instanceof IListView, !(abstractFormPlugin.getView() instanceof IListView));
        if(!withDrawAndValidResp.isSuccess()){
            //显示提示信息
            showViewNotification(abstractFormPlugin.getView(), withDrawAndValidResp.getErrMsg(), withDrawAndValidResp.getErrMsgType());
            return;
        }
        try {
            // 提交数据，调用集成服务执行撤回
            IntegrationService.getInstance().dispatch(withDrawAndValidResp.getDispatchParams(), abstractFormPlugin);
        } catch (Exception e) {
            // Any exception from dispatch is replaced by a business exception that carries only
            // the generic dispatch-error message.
            throw new KDBizException(WTCBaseKDString.dispatchError());
        }
    }

    /**
     * 回调操作，面向按钮
     *
     * @param abstractFormPlugin
     * @param closedCallBackEvent
     */
    @Override
    public void closeBack(AbstractFormPlugin abstractFormPlugin, ClosedCallBackEvent closedCallBackEvent) {
        // Only reacts to the dialog whose action id matches the one checkWithDraw stores under
        // ACTION_ID. Other callbacks are ignored.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), AttDataIntegrateConstants.WITH_DRAW_TASK_CLOSEBACK)) {
            Object returnData = closedCallBackEvent.getReturnData();
            //进度条执行结果
            if (returnData == null) {
                return;
            }
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map) returnData;
                //为空则不打开页面
                Object taskInfoStringResult = result.get(AttDataIntegrateConstants.TASKINFO);
                if (taskInfoStringResult == null) {
                    return;
                }
                // A TASKINFO value that is not a String is silently ignored.
                if (taskInfoStringResult instanceof String) {
                    openResultView(taskInfoStringResult, abstractFormPlugin);
                }
            }
        }
    }


    /**
     * 展示提交后跳转的页面
     *
     * @param taskInfoStringResult
     * @param abstractFormPlugin
     */
    private void openResultView(Object taskInfoStringResult, AbstractFormPlugin abstractFormPlugin) {
        IFormView iFormView = abstractFormPlugin.getView();
        String taskInfoStr = (String) taskInfoStringResult;
        if (StringUtils.isNotBlank(taskInfoStr)){
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            // While the scheduled task still exists, the view is only refreshed, and the result
            // page waits for a later callback.
            boolean existTask = TaskClientProxy.isExistTask(taskInfo.getId());
            if (existTask) {
                iFormView.invokeOperation("refresh");
                return;
            }
            // If the task no longer exists but has not ended, nothing is shown.
            if (taskInfo.isTaskEnd()) {
                String data = taskInfo.getData();
                // 如果存在子任务表id，则删除
                if (!WTCStringUtils.isEmpty(data)) {
                    // The task data is read as a JSON map and looked up under SUBTASKID, the same
                    // key under which checkWithDraw stores a newly generated id.
                    Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
                    // An empty map shows an error and stops before the result page is opened.
                    if (WTCCollections.isEmpty(dataMap)){
                        iFormView.showErrorNotification(IntegrationKDString.withDrawDataError());
                        return;
                    }
                    HRBaseServiceHelper withDrawTaskHelper = new HRBaseServiceHelper(AttDataIntegrateConstants.PAGE_WTIS_WITHDRAWTASK);
                    withDrawTaskHelper.deleteOne(dataMap.get(AttDataIntegrateConstants.SUBTASKID));
                }
                //打开单据
                IntegrationService.getInstance().openResultView(taskInfo.getData(), abstractFormPlugin.getView());
                iFormView.invokeOperation("refresh");
            }
        }
    }

    /**
     * 检查警告信息
     *
     * @param attDatas        考勤归集数据
     * @param attFileList     数据列表可为空，为空则全撤回，不为空则可部分撤回
     * @param checkAttDataOneLength 是否校验只有一条  为true 的时候 只能传一条 传多条的话 不会成功
     * @param checkAttFileList  是否需要校验考勤档案列表为空
     * @return
     */
    private AttWithDrawAndValidResp checkWithDraw(DynamicObject[] attDatas, List<Long> attFileList,boolean checkAttDataOneLength,boolean checkAttFileList){
        // Null and empty input are treated alike.
        if (attDatas == null || attDatas.length == 0) {
            return new AttWithDrawAndValidResp(IntegrationKDString.taskNotExistError(),"2");
        }
        // 撤回只能单选
        if(checkAttDataOneLength && (attDatas.length!=1)){
            return new AttWithDrawAndValidResp(IntegrationKDString.withDrawSingleError(),"2");
        }
        // Only the first row is validated and withdrawn. When checkAttDataOneLength is false, any
        // further rows are ignored.
        DynamicObject attData = attDatas[0];
        long currentUserId = UserServiceHelper.getCurrentUserId();
        long creatorId = attData.getLong("creator.id");
        // Only the creator of the push task may withdraw it.
        if (creatorId != currentUserId) {
            // 撤回自己集成，只能撤回自己集成的数据
            return new AttWithDrawAndValidResp(IntegrationKDString.drawMySelfIntegrate(),"2");
        }
        String integrateStatus = attData.getString("integratestatus");
        String integRateBusStatus = attData.getString(AttDataIntegrateConstants.INTEGRATEBUSSTATUS);
        // Tasks with status A or B, or with a failed or unexecuted business status, are rejected
        // with the same message.
        if (HRStringUtils.equals("B", integrateStatus) || HRStringUtils.equals(AttDataIntegrateConstants.INTEGRATESTATU_A, integrateStatus) || WTCStringUtils.equals(integRateBusStatus, WTCTaskBusinessStatusEnum.FAILED.getSign()) || WTCStringUtils.equals(integRateBusStatus, WTCTaskBusinessStatusEnum.UNEXECUTED.getSign())) {
            return new AttWithDrawAndValidResp(IntegrationKDString.WithDrawOfSuccess(),"2");
        }
        // The file-list requirement applies only when checkAttFileList is set. Otherwise a null
        // list means every eligible archive is withdrawn.
        if (checkAttFileList && WTCCollections.isEmpty(attFileList)) {
            return new AttWithDrawAndValidResp(IntegrationKDString.leastOne(),"2");
        }
        // Status C with zero successes cannot be withdrawn. The message depends on whether a list
        // was passed at all, so an empty non-null list counts as a partial request.
        if(HRStringUtils.equals(AttDataIntegrateConstants.INTEGRATESTATU_C,integrateStatus)){

            int successNum = attData.getInt("insuccessnum");
            if (successNum == 0) {
                if (attFileList != null) {
                    return new AttWithDrawAndValidResp(IntegrationKDString.withDrawError(),"2");
                } else {
                    return new AttWithDrawAndValidResp(IntegrationKDString.notValiteDrawDataError(),"2");
                }
            }
        }
        Long taskId = attData.getLong("id");
        QFilter taskIdQFilter = new QFilter("taskid", "=", taskId);
        // Without a list, every detail row of the task is considered. With a list, only detail
        // rows for those archive ids are considered.
        if (attFileList != null) {
            taskIdQFilter.and(new QFilter("attfileboid","in",attFileList));
        }
        // Only detail rows whose integrstatus is one of these two constants count as withdrawable.
        QFilter statueQFilter = new QFilter("integrstatus","in", Lists.newArrayList(AttDataIntegrateConstants.INTEGRATESTATU_TWO,AttDataIntegrateConstants.INTEGRATESTATU_FOUR));
        HRBaseServiceHelper attDataDetServiceHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        DynamicObject[] attDataDets = attDataDetServiceHelper.queryOriginalArray("integrstatus,attfileboid", new QFilter[]{taskIdQFilter, statueQFilter});
        // The archive ids of the withdrawable detail rows become the list that is actually
        // withdrawn.
        List<Long> detailList = Arrays.stream(attDataDets).map(dyn -> dyn.getLong("attfileboid")).collect(Collectors.toList());
        if (WTCCollections.isEmpty(detailList)) {
            if (attFileList != null) {
                return new AttWithDrawAndValidResp(IntegrationKDString.withDrawError(),"2");
            } else {
                return new AttWithDrawAndValidResp(IntegrationKDString.notValiteDrawDataError(),"2");
            }
        }
        // A partial request must match by count. For example, three requested archives with only
        // two withdrawable detail rows give withDrawError. Only the sizes are compared, not the
        // ids.
        if (null != attFileList && !WTCCollections.isEmpty(attFileList) && attFileList.size() != detailList.size()) {
            return new AttWithDrawAndValidResp(IntegrationKDString.withDrawError(),"2");
        }
        // 如果同一个taskId,对于有两个任务的 直接return
        List<Long> cacheList = IntegrationService.getInstance().getCacheList();
        List<Long> commonList = Lists.newArrayListWithExpectedSize(1);
        dealCommonNUmber(taskId, cacheList, commonList);
        IntegrationService.getInstance().refreshCache(cacheList);
        if (!WTCCollections.isEmpty(commonList)) {
            // A duplicate request returns type "0", which shows a success notification, and
            // nothing is dispatched.
            return new AttWithDrawAndValidResp(IntegrationKDString.allWithDraw(),"0");
        }
        // A response built from the task id is the success form, the one for which isSuccess lets
        // callers dispatch.
        AttWithDrawAndValidResp drawAndValidResp = new AttWithDrawAndValidResp(attData.getLong("id"));
        drawAndValidResp.setSuccAttFileIdList(detailList);
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        // The background task and its click handler are named by class-name strings, so renaming
        // those classes needs these strings updated too.
        params.put(AttDataIntegrateConstants.TASK_CLASS_NAME, "kd.wtc.wtis.business.attdata.task.WithDrawAttDataTask");
        params.put(AttDataIntegrateConstants.CLICK_CLASS_NAME, "kd.wtc.wtis.business.attdata.task.click.WithDrawTaskClick");
        params.put(AttDataIntegrateConstants.ACTION_ID, AttDataIntegrateConstants.WITH_DRAW_TASK_CLOSEBACK);
        params.put(AttDataIntegrateConstants.TITLE_NAME, IntegrationKDString.withDrawData(attData.getString("version")));
        params.put(AttDataIntegrateConstants.TASK_ID, String.valueOf(taskId));
        params.put("version", attData.getString("version"));
        // A new id for the withdraw sub-task record. openResultView deletes a record by the
        // SUBTASKID read from the finished task's data.
        params.put(AttDataIntegrateConstants.SUBTASKID, DB.genLongId(AttDataIntegrateConstants.PAGE_WTIS_WITHDRAWTASK));
        // The emptiness check above already returned, so detailList is always non-empty here and
        // the key is always set.
        if (!WTCCollections.isEmpty(detailList)) {
            params.put(AttDataIntegrateConstants.ATTFILE_LIST_STR, SerializationUtils.toJsonString(detailList));
        }
        drawAndValidResp.setDispatchParams(params);
        return drawAndValidResp;
    }

    /**
     * 处理公共数量，令其放到公共list列表中
     *
     * @param taskId
     * @param cacheList
     * @param commonList
     */
    private void dealCommonNUmber(Long taskId, List<Long> cacheList, List<Long> commonList) {
        // With cacheList [5, 7], taskId 7 goes into commonList and the list is unchanged. Taskid 9
        // is appended instead, giving [5, 7, 9].
        if (cacheList.contains(taskId)) {
            commonList.add(taskId);
        } else {
            cacheList.add(taskId);
        }
    }

    /**
     * 显示提示消息
     *
     * @param iFormView
     * @param errMsg
     * @param errMsgType
     */
    private void showViewNotification(IFormView iFormView, String errMsg, String errMsgType) {
        switch (errMsgType) {
            case "0":
                iFormView.showSuccessNotification(errMsg);
                break;
            case "1":
                iFormView.showErrorNotification(errMsg);
                break;
            case "2":
                iFormView.showTipNotification(errMsg);
                break;
            default:
                // Any other type code shows nothing.
                break;
        }
    }

    /**
     * 按版本号撤回考勤归集数据
     *
     * @param version
     * @param attFileBoIds
     * @param extParams
     * @return
     */
    @Override
    public AttWithDrawAndValidResp dispatchAttWithDraw(String version, List<Long> attFileBoIds, Map<String, Object> extParams) {
        // A null or empty version is rejected before any query.
        if(WTCStringUtils.isEmpty(version)){
            return new AttWithDrawAndValidResp(IntegrationKDString.paramNotValidError(), "2");
        }
        HRBaseServiceHelper attDataGenerateServiceHelper = new HRBaseServiceHelper("wtis_payattpushtask");
        // All push tasks with this version are loaded. checkWithDraw then requires exactly one of
        // them.
        DynamicObject[] attDatas = attDataGenerateServiceHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("version", "=", version)});
        // A single task is required and the archive list is optional, so a null attFileBoIds
        // withdraws every eligible archive.
        AttWithDrawAndValidResp withDrawAndValidResp = checkWithDraw(attDatas, attFileBoIds, true,false);
        if(!withDrawAndValidResp.isSuccess()){
            return withDrawAndValidResp;
        }
        // 设置撤回的参数
        withDrawAndValidResp.getDispatchParams().put("extParams", extParams);
        try {
            // No form plugin is passed, because this path has no view to report progress to.
            IntegrationService.getInstance().dispatch(withDrawAndValidResp.getDispatchParams(),null);
            return withDrawAndValidResp;
        } catch (Exception e) {
            throw new KDBizException(WTCBaseKDString.dispatchError());
        }
    }
}
