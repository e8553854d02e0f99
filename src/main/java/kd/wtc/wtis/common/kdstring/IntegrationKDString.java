/*
 * Localized texts of attendance data integration: progress texts, captions and titles of the
 * generation, push and withdraw jobs, trace span names, and the messages of failed checks. Every
 * text is loaded through ResManager under its own key; texts with arguments take them through %s
 * placeholders in the order of the method parameters.
 */
package kd.wtc.wtis.common.kdstring;

import kd.bos.dataentity.resource.ResManager;

/**
 * 考勤数据集成多语言文本
 */
public final class IntegrationKDString {

    /**
     * Resource app of these texts.
     */
    private static final String WTC_WTIS_COMMON = "wtc-wtis-common";

    /**
     * The constructor is private so no instance is made; every member is static, and each call
     * loads its text afresh through ResManager, so nothing here is cached.
     */
    private IntegrationKDString() {
        // static texts only
    }

    // ===== 带参数的文本 =====

    public static String reCalDesc(String version) {
        // Keys run from IntegrationKDString_0 here to IntegrationKDString_39 at the end, one per
        // method and in declaration order; a new text needs the next unused key. The version is
        // passed through untouched, so the caller decides how it reads in the message.
        return ResManager.loadKDString("考勤数据生成任务%s重新执行。", "IntegrationKDString_0", WTC_WTIS_COMMON, new Object[]{version});
    }

    public static String seeCreateDate(String version) {
        return ResManager.loadKDString("查看生成数据-%s", "IntegrationKDString_1", WTC_WTIS_COMMON, new Object[]{version});
    }

    public static String seeIntDate(String version) {
        return ResManager.loadKDString("查看集成数据-%s", "IntegrationKDString_2", WTC_WTIS_COMMON, new Object[]{version});
    }

    public static String notResultError(String attPeriodName) {
        return ResManager.loadKDString("考勤期间%s无考勤结果数据。", "IntegrationKDString_3", WTC_WTIS_COMMON, new Object[]{attPeriodName});
    }

    public static String allSealError(String attPeriodName) {
        return ResManager.loadKDString("考勤期间%s的考勤数据未封存或未全部封存。", "IntegrationKDString_4", WTC_WTIS_COMMON, new Object[]{attPeriodName});
    }

    public static String overlapError(String attPeriodName, String attItemName) {
        // The order of the array is the order of the placeholders: the period name fills the first
        // %s and the item name the second. Swapping the arguments would print the item where the
        // period belongs.
        return ResManager.loadKDString("考勤期间%s中，考勤项目%s同时存在于考勤数据和休假数据中，请检查集成规则。", "IntegrationKDString_5", WTC_WTIS_COMMON,
                new Object[]{attPeriodName, attItemName});
    }

    public static String stopError(String attPeriodName, String periodStart, String stopDate) {
        // The two dates arrive as strings that the caller has already formatted, and this method
        // does no date handling. The order of the arguments is period name, then period start,
        // then stop date.
        return ResManager.loadKDString("考勤档案在考勤期间%s内已停止考勤，考勤区间为%s至%s。", "IntegrationKDString_6", WTC_WTIS_COMMON,
                new Object[]{attPeriodName, periodStart, stopDate});
    }

    public static String exportPushName(String taskNumber) {
        // The task number fills the placeholder after the underscore. For example, the number T01
        // gives the caption, an underscore, and then T01.
        return ResManager.loadKDString("考勤推送记录_%s", "IntegrationKDString_7", WTC_WTIS_COMMON, new Object[]{taskNumber});
    }

    public static String withDrawData(String version) {
        return ResManager.loadKDString("撤回考勤数据-%s", "IntegrationKDString_8", WTC_WTIS_COMMON, new Object[]{version});
    }

    public static String pushGenerateData(String taskVersion) {
        return ResManager.loadKDString("推送考勤数据-%s", "IntegrationKDString_9", WTC_WTIS_COMMON, new Object[]{taskVersion});
    }

    public static String pushMySelfIntegrate(String version) {
        return ResManager.loadKDString("任务%s不是当前用户创建的，只能推送自己创建的任务。", "IntegrationKDString_10", WTC_WTIS_COMMON, new Object[]{version});
    }

    public static String pushCom(String version) {
        return ResManager.loadKDString("任务%s正在推送或当前状态不允许推送。", "IntegrationKDString_11", WTC_WTIS_COMMON, new Object[]{version});
    }

    public static String resetPushSplit(String version, int pushLapse) {
        // The int pushLapse is boxed to an Integer for the Object array. For example, version V1
        // and pushLapse 5 give a message that names task V1 and asks the user to wait 5 minutes
        // after the last push.
        return ResManager.loadKDString("任务%s正在推送中，请在上次推送%s分钟后再重新推送。", "IntegrationKDString_12", WTC_WTIS_COMMON,
                new Object[]{version, pushLapse});
    }

    // ===== 进度与标题 =====

    public static String pushIng() {
        // Texts without arguments pass an empty Object array, so the loaded text is used exactly
        // as it is. The trailing ellipsis is part of the text itself.
        return ResManager.loadKDString("正在推送数据……", "IntegrationKDString_13", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String withDrawDataIng() {
        return ResManager.loadKDString("正在撤回数据……", "IntegrationKDString_14", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String sumAndPush() {
        return ResManager.loadKDString("汇总并推送考勤数据", "IntegrationKDString_15", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String processGenerateTask() {
        // This text has no placeholder, so nothing is substituted into it. Its trailing full-width
        // colon is part of the stored text and is translated along with it.
        return ResManager.loadKDString("生成考勤数据任务：", "IntegrationKDString_16", WTC_WTIS_COMMON, new Object[0]);
    }

    // ===== 链路追踪 =====

    public static String spanAttDataGen() {
        // The span names from here down are loaded through ResManager like every other text here.
        return ResManager.loadKDString("考勤数据生成", "IntegrationKDString_17", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String spanPeronNum() {
        return ResManager.loadKDString("人数", "IntegrationKDString_18", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String spanMainTask() {
        return ResManager.loadKDString("主任务", "IntegrationKDString_19", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String spaSubTask() {
        return ResManager.loadKDString("子任务", "IntegrationKDString_20", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String spanQuery() {
        return ResManager.loadKDString("考勤数据查询", "IntegrationKDString_21", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String spanAttRecordQuery() {
        return ResManager.loadKDString("考勤记录查询", "IntegrationKDString_22", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String spanQtRecordQuery() {
        return ResManager.loadKDString("休假记录查询", "IntegrationKDString_23", WTC_WTIS_COMMON, new Object[0]);
    }

    // ===== 提示与错误 =====

    public static String notPerError() {
        // A single message covers two cases: no attendance file was found for the task, or the
        // user has no permission on the file.
        return ResManager.loadKDString("未找到任务的考勤档案，或没有考勤档案的权限。", "IntegrationKDString_24", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String taskStop() {
        return ResManager.loadKDString("任务已被终止。", "IntegrationKDString_25", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String discardEmpPosRel() {
        return ResManager.loadKDString("考勤档案的人员任职关系已撤销。", "IntegrationKDString_26", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String attFileDiscard() {
        return ResManager.loadKDString("考勤档案已废弃。", "IntegrationKDString_27", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String withDrawDataError() {
        return ResManager.loadKDString("撤回任务未返回结果数据。", "IntegrationKDString_28", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String taskNotExistError() {
        return ResManager.loadKDString("任务不存在，请选择任务。", "IntegrationKDString_29", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String withDrawSingleError() {
        return ResManager.loadKDString("请选择一条任务进行撤回。", "IntegrationKDString_30", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String drawMySelfIntegrate() {
        return ResManager.loadKDString("只能撤回自己推送的集成任务。", "IntegrationKDString_31", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String WithDrawOfSuccess() {
        return ResManager.loadKDString("只能撤回集成成功的任务。", "IntegrationKDString_32", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String leastOne() {
        return ResManager.loadKDString("请至少选择一个考勤档案。", "IntegrationKDString_33", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String withDrawError() {
        return ResManager.loadKDString("所选考勤档案中存在不可撤回的数据。", "IntegrationKDString_34", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String notValiteDrawDataError() {
        return ResManager.loadKDString("没有可撤回的有效数据。", "IntegrationKDString_35", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String allWithDraw() {
        // This text carries no task version, unlike the withdraw caption withDrawData above.
        return ResManager.loadKDString("该任务的撤回正在执行中，请稍后查看结果。", "IntegrationKDString_36", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String paramNotValidError() {
        return ResManager.loadKDString("参数无效。", "IntegrationKDString_37", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String pushSingleError() {
        return ResManager.loadKDString("请选择一条任务进行推送。", "IntegrationKDString_38", WTC_WTIS_COMMON, new Object[0]);
    }

    public static String noSucceedAttPersonError() {
        return ResManager.loadKDString("该任务没有生成成功的人员，无法推送。", "IntegrationKDString_39", WTC_WTIS_COMMON, new Object[0]);
    }

}
