/*
 * Pushes and withdraws attendance data. The two abstract methods serve the asynchronous form path:
 * dispatch starts the work from a plugin, and closeBack shows the result when the job form closes.
 * The synchronous push, dispatch and withdraw methods default to empty response objects unless an
 * implementation overrides them.
 */
package kd.wtc.wtis.business.attdata.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.wtc.wtis.entity.AttPushAndValidResp;
import kd.wtc.wtis.entity.AttWithDrawAndValidResp;

/**
 * 考勤推送，撤回api
 */
public interface IAttDataPushService {

    /**
     * 异步处理
     *
     * @param attDatas    attDatas
     * @param attFileList attFileList
     */
    void dispatch(AbstractFormPlugin plugin, DynamicObject[] attDatas, List<Long> attFileList);

    /**
     * 页面弹回，展示结果
     *
     * @param plugin plugin
     * @param event  event
     */
    void closeBack(AbstractFormPlugin plugin, ClosedCallBackEvent event);

    /**
     * 发起推送动作
     * 同步处理
     *
     * @param version  版本编号
     * @param pushType 推送类型
     */
    default AttPushAndValidResp dispatch(String version, String pushType) {
        // The default does no work and returns an empty response, so callers cannot tell whether a
        // push happened unless the implementation overrides this.
        return new AttPushAndValidResp();
    }

    /**
     * 同步推送数据
     *
     * @param version  版本
     * @param pushType 推送类型
     */
    default AttPushAndValidResp pushSyn(String version, String pushType) {
        return new AttPushAndValidResp();
    }

    /**
     * 撤回操作
     *
     * @param version      版本编号
     * @param attFileBoIds 考勤档案boId集合
     */
    default AttWithDrawAndValidResp dispatchAttWithDraw(String version, List<Long> attFileBoIds, Map<String, Object> extParams) {
        return new AttWithDrawAndValidResp();
    }

}
