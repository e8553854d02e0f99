/*
 * A singleton with three helpers. It opens the withdraw/push result form as a modal, reads and
 * writes one list of Long ids stored as JSON under a fixed key in the distributed cache, and
 * dispatches a realtime scheduled job built from a params map. The job is sent either straight to
 * the scheduler or through a client job form whose close callback returns to the calling plugin.
 */
package kd.wtc.wtis.business.attdata.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.constants.WTCBaseKDString;
import kd.wtc.wtbs.common.util.WTCCacheUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;

/**
 * 回显处理结果、缓存及任务分发
 */
public class IntegrationService {

    /**
     * 超时设置
     */
    public static final int TIME_OUT = 6000;

    /**
     * Construction is private; the single instance is created eagerly in the static block and
     * handed out by getInstance.
     */
    private IntegrationService() {
        // instancing is not allowed
    }

    private static IntegrationService service;

    static {
        service = new IntegrationService();
    }

    public static IntegrationService getInstance() {
        return service;
    }

    /**
     * 自定义参数
     */
    public static final String CUS_FAILMAP = "failMap";

    /**
     * 回显结果
     *
     * @param data 结果数据
     * @param view 视图
     */
    public void openResultView(String data, IFormView view) {
        // The result payload travels as the "data" custom parameter of the wtis_withdrawproresult
        // form.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("wtis_withdrawproresult");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("data", data);
        view.showForm(showParameter);
    }

    /**
     * 获取缓存列表
     *
     * @return 返回集合
     */
    public List<Long> getCacheList() {
        DistributeSessionlessCache cache = WTCCacheUtils.getCache();
        String cacheKey = WTCCacheUtils.getKey("wtis", "attdataintegrate_cache");
        // A missing or empty value yields a fresh empty list. Otherwise the value is parsed as a
        // JSON array of Long.
        String cacheValue = cache.get(cacheKey);
        List<Long> cacheList;
        if (HRStringUtils.isEmpty(cacheValue)) {
            cacheList = Lists.newArrayListWithExpectedSize(0);
        } else {
            cacheList = JSONObject.parseArray(cacheValue, Long.class);
        }
        return cacheList;
    }

    /**
     * 刷新缓存
     *
     * @param cacheList 需要刷新的list
     */
    public void refreshCache(List<Long> cacheList) {
        DistributeSessionlessCache cache = WTCCacheUtils.getCache();
        String cacheKey = WTCCacheUtils.getKey("wtis", "attdataintegrate_cache");
        // Replaces the whole stored value, so callers read with getCacheList, change the list,
        // then write it all back here.
        cache.put(cacheKey, JSONObject.toJSONString(cacheList));
    }

    /**
     * 分发任务处理
     *
     * @param params 参数
     */
    public void dispatch(Map<String, Object> params, AbstractFormPlugin abstractListPlugin) {
        // The params map supplies the job name and caption, its id and the task class, and is also
        // passed whole as the job's parameters.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("wtis");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName((String) params.get(AttDataIntegrateConstants.TITLE_NAME));
        jobInfo.setCaption((String) params.get(AttDataIntegrateConstants.TITLE_NAME));
        jobInfo.setId(String.valueOf(params.get(AttDataIntegrateConstants.TASK_ID)));
        jobInfo.setTaskClassname((String) params.get(AttDataIntegrateConstants.TASK_CLASS_NAME));
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setParams(params);
        // Without a plugin the job is dispatched server-side with no callback. Any exception is
        // replaced by a KDBizException carrying the dispatch-error message.
        if (null == abstractListPlugin) {
            try {
                ScheduleServiceHelper.dispatch(jobInfo);
            } catch (Exception e) {
                throw new KDBizException(WTCBaseKDString.dispatchError());
            }
        } else {
            // 设置处理结果回调
            CloseCallBack closeCallBack = new CloseCallBack(abstractListPlugin, (String) params.get(AttDataIntegrateConstants.ACTION_ID));
            JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
            // The click class from params is the client plugin class bound to the job form. The
            // form may run in the background and uses TIME_OUT as its timeout.
            clientJobInfo.setClickClassName((String) params.get(AttDataIntegrateConstants.CLICK_CLASS_NAME)); // 前台插件类名
            clientJobInfo.setCanBackground(true);
            clientJobInfo.setCloseCallBack(closeCallBack);
            clientJobInfo.setTimeout(TIME_OUT);
            IFormView iFormView = abstractListPlugin.getView();
            try {
                JobForm.dispatch(clientJobInfo, iFormView);
            } catch (Exception e) {
                throw new KDBizException(WTCBaseKDString.dispatchError());
            }
        }

    }

}
