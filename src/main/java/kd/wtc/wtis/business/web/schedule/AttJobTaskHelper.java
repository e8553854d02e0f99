/*
 * Builds and launches the attendance-data generation job from a form. dispatchJob fills a task
 * request, draws a new task version from the code rule and opens the progress form with a
 * "taskcloseback" close callback on the given plugin. For a rerun, recalculation selects the
 * task's attendance files by filter, keeps those that pass the permission check and calls
 * dispatchJob with the task id. That id makes dispatchJob copy the rule, period, org and
 * description from the stored task. showFormMsg serves the close callback: once the returned task
 * info says the task ended, it opens a result form with the task's JSON data.
 */
package kd.wtc.wtis.business.web.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtis.business.web.attdataintegrate.AttDataGenerateHelper;
import kd.wtc.wtis.business.web.attdataintegrate.SeeAttDataHelper;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.common.constants.SeeAttDataConstants;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;

/**
 * 分布式任务帮助类
 */
@SuppressWarnings({"checkstyle:HideUtilityClassConstructor", "checkstyle:AbbreviationAsWordInName"})
public class AttJobTaskHelper implements SeeAttDataConstants {

    private static final Log LOG = LogFactory.getLog(AttJobTaskHelper.class);

    private AttJobTaskHelper(){
    }

    // One eagerly created instance shared by all callers; it holds no fields of its own.
    private static AttJobTaskHelper attJobTaskHelper = new AttJobTaskHelper();

    public static AttJobTaskHelper getInstance(){
        return attJobTaskHelper;
    }

    /**
     * 调度分布式任务主方法
     *
     * @param params 入参
     * @param plugin 监听插件
     * @param view   视图
     */
    public void dispatchJob(Map<String, Object> params, IFormPlugin plugin, IFormView view) {
        // 构造任务请求
        WTCTaskRequestStd request = new WTCTaskRequestStd();

        // 重算的时候任务ID不为空
        Long taskid = (Long)params.get("taskid");
        // A present, nonzero taskid means a rerun. The caller's params map is changed in place, so
        // the caller sees the added keys. A fresh run leaves the request description unset.
        if(taskid != null && taskid != 0) {
            DynamicObject taskDyn = SeeAttDataHelper.getInstance().getTaskDynByTaskId(taskid);
            params.put("attgenerateruleId", taskDyn.getLong("integrationrule.id"));
            params.put("attperiodId", taskDyn.getLong("attperiodentry.id"));
            params.put("orgid", taskDyn.getLong("org.id"));
            params.put("desc", IntegrationKDString.reCalDesc(taskDyn.getString("version")));
            request.setDesc((String) params.get("desc"));
        }

        Date now = new Date();
        request.setStartDate(now);
        request.setEndDate(now);
        // A new id is generated on every call, reruns included, so the original task id travels
        // only in params.
        request.setTaskId(IDService.get().genLongId());
        request.setTrial(false);
        request.setSource(WTCSource.MANUAL.code);
        request.setCreatorId(RequestContext.get().getCurrUserId());
        request.setDetail(Collections.emptyList());
        request.setCategory("wtis_payatt");
        request.setAppId("wtis");
        request.setParams(params);

        CloseCallBack closeCallBack = new CloseCallBack(plugin, "taskcloseback");
        WTCTaskForm taskForm = new WTCTaskForm();
        String taskVersion = getTaskVersion();
        params.put("version", taskVersion);

        // 是否时一键汇总并推送
        boolean isSumAndPush =
            params.get("START_ATTRECORD_PUSH") != null && "true".equals(params.get("START_ATTRECORD_PUSH").toString());
        String caption = isSumAndPush ? IntegrationKDString.sumAndPush() : IntegrationKDString.processGenerateTask()+taskVersion;
        taskForm.setCaption(caption);
        taskForm.setCloseCallBack(closeCallBack);
        taskForm.setCanBackground(true);
        taskForm.setCanStop(true);
        taskForm.setTaskRequest(request);
        // The click handler is given by class name as a string.
        taskForm.setClickClassName("kd.wtc.wtis.business.web.schedule.AttDataGenerateJobTaskClick");
        LOG.info("AttJobTaskHelper_dispatchJob_taskForm_{}",taskForm);
        WTCDistributeTaskHelper.showProgress(view, closeCallBack, caption, "wtis_payatt", taskForm);
    }

    // Takes the next number from the wtis_payatttask code rule, using a new empty object and the
    // current org id as a string.
    public static String getTaskVersion() {
        return CodeRuleServiceHelper.getNumber("wtis_payatttask",BusinessDataServiceHelper.newDynamicObject("wtis_payatttask") , String.valueOf(RequestContext.get().getOrgId()));
    }

    /**
     * 弹出提示框
     */
    public static JSONObject showFormMsg(Object returnData, IFormView view) {
        // Always returns null; its only effect is opening the result form. Non-Map data, a blank
        // taskinfo or an unfinished task do nothing.
        if (returnData == null) {
            return null;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            String taskInfoStr = (String)result.get(AttDataIntegrateConstants.TASKINFO);
            if (StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (taskInfo.isTaskEnd()) {
                    String data = taskInfo.getData();
                    // The cast expects the task data to be a JSON object; array data would raise a
                    // ClassCastException.
                    JSONObject obj = (JSONObject)JSONObject.parse(data);
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("wtis_generateproresult");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCustomParam("result", obj);
                    view.showForm(showParameter);
                }
            }
        }
        return null;
    }

    /**
     * 重算方法
     */
    public void recalculation(Long taskId, IFormView view, IFormPlugin plugin, QFilter qFilter) {
        // No matching rows and no permitted files both show the same notification and return
        // before anything is dispatched.
        DynamicObject[] attFiles = AttDataGenerateHelper.getAttFileIdByFilter(taskId, qFilter);
        if (null == attFiles || attFiles.length == 0) {
            view.showErrorNotification(IntegrationKDString.notPerError());
            return;
        }

        List<Long> attFileIdList = Arrays.stream(attFiles).map(dyn -> dyn.getLong("attfileboid.id"))
            .collect(Collectors.toList());
        // 校验考勤档案权限
        List<Long> hasAuthBoIdList = AttDataGenerateHelper.checkPermission(attFileIdList);
        if (hasAuthBoIdList.isEmpty()) {
            view.showErrorNotification(IntegrationKDString.notPerError());
            return;
        }
        Set<Object> hasAuthBoIds = new HashSet<>(hasAuthBoIdList);

        // Filters the original rows rather than using hasAuthBoIdList, so the query's order and
        // any duplicate file ids are kept.
        List<Long> attFileBoIds =
            Arrays.stream(attFiles).filter(dyn -> hasAuthBoIds.contains(dyn.getLong("attfileboid.id")))
                .map(dyn -> dyn.getLong("attfileboid.id")).collect(Collectors.toList());

        // taskid turns dispatchJob into a rerun, attboids carries the permitted files, and opType
        // marks the request as a rerun.
        Map<String, Object> params = new HashMap<>(3);
        params.put("taskid", taskId);
        params.put("attboids", attFileBoIds);
        params.put("opType", "rerun");
        dispatchJob(params, plugin, view);
    }
}
