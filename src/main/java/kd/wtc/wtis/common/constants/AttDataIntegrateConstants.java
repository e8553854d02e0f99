/*
 * Shared names and codes of attendance data integration: keys of the job parameter and result
 * maps, keys of the payroll service request and answer, status codes of tasks, details and data
 * rows, field names on the task entities, rule special-set options and form numbers. Keys that
 * share one map are all distinct strings; status values agree with the business status signs of
 * the task framework.
 */
package kd.wtc.wtis.common.constants;

/**
 * 考勤数据集成常量
 */
public final class AttDataIntegrateConstants {

    private AttDataIntegrateConstants() {
        // constants only
    }

    // ===== 任务参数 key =====

    /**
     * 任务id（值为数字字符串）
     */
    public static final String TASK_ID = "taskId";

    /**
     * 任务版本号
     */
    public static final String TASK_VERSION = "taskVersion";

    /**
     * 存档日期不一致的考勤档案boid，逗号拼接
     */
    public static final String ATTFILE_ERR_IDSET_STR = "attFileErrIdSetStr";

    /**
     * 集成规则数据来源（也是推送任务上的属性路径）
     */
    public static final String INTEGRATIONRULE_DATASOURCE = "integrationrule.datasource";

    /**
     * 集成规则是否合计（推送任务上的属性路径）
     */
    public static final String IS_SUM_COMP = "integrationrule.issumcomp";

    /**
     * 后台任务类名
     */
    public static final String TASK_CLASS_NAME = "taskClassName";

    /**
     * 前台插件类名
     */
    public static final String CLICK_CLASS_NAME = "clickClassName";

    /**
     * 回调标识
     */
    public static final String ACTION_ID = "actionId";

    /**
     * 任务标题
     */
    public static final String TITLE_NAME = "titleName";

    /**
     * 撤回子任务id
     */
    public static final String SUBTASKID = "subtaskid";

    /**
     * 待撤回考勤档案boid列表（JSON）
     */
    public static final String ATTFILE_LIST_STR = "attfileListStr";

    /**
     * 撤回任务回调标识
     */
    public static final String WITH_DRAW_TASK_CLOSEBACK = "withdrawtaskcloseback";

    /**
     * 推送任务回调标识
     */
    public static final String PUSH_TASK_CLOSE_BACK = "pushtaskcloseback";

    // ===== 其他 map key =====

    /**
     * 进度表单关闭时返回的任务信息
     */
    public static final String TASKINFO = "taskinfo";

    /**
     * 撤回成功的考勤档案id
     */
    public static final String SUCCESSFILE_IDS = "successfileids";

    /**
     * 撤回失败的考勤档案id
     */
    public static final String ERRORFILE_IDS = "errorfileids";

    /**
     * 薪资服务返回的数据
     */
    public static final String DATA = "data";

    /**
     * 撤回请求中的考勤档案
     */
    public static final String ATTFILE = "attfile";

    /**
     * 撤回请求中的会话id
     */
    public static final String SESSION_ID = "sessionid";

    // ===== 薪资服务 =====

    /**
     * 薪资核算应用
     */
    public static final String HSAS = "hsas";

    /**
     * 考勤数据集成服务
     */
    public static final String IATTINTEG_SERVICE = "IAttDataIntegrateService";

    // ===== 状态 =====

    /**
     * 生成状态：成功
     */
    public static final String GENSTATU_ONE = "1";

    /**
     * 生成状态：未执行
     */
    public static final String GENSTATU_TWO = "2";

    /**
     * 集成状态：准备推送
     */
    public static final String INTEGRATESTATU_ZERO = "0";

    /**
     * 集成状态：集成成功
     */
    public static final String INTEGRATESTATU_TWO = "2";

    /**
     * 集成状态：集成失败
     */
    public static final String INTEGRATESTATU_THREE = "3";

    /**
     * 集成状态：部分集成成功（有忽略）
     */
    public static final String INTEGRATESTATU_FOUR = "4";

    /**
     * 集成状态：已撤回
     */
    public static final String INTEGRATESTATU_FIVE = "5";

    /**
     * 任务集成状态：已创建
     */
    public static final String INTEGRATESTATU_A = "A";

    /**
     * 任务集成状态：集成完成
     */
    public static final String INTEGRATESTATU_C = "C";

    /**
     * 业务状态：未执行
     */
    public static final String NOTEXECUTE = "unexecuted";

    /**
     * 业务状态：执行中
     */
    public static final String RUNNING = "running";

    /**
     * 业务状态：成功（也是撤回结果中成功数的 key）
     */
    public static final String SUCCESS = "success";

    /**
     * 业务状态：失败（也是撤回结果中失败数的 key）
     */
    public static final String ERROR = "failed";

    /**
     * 业务状态：部分成功
     */
    public static final String HALF = "halfsuccess";

    // ===== 字段 =====

    /**
     * 生成业务状态
     */
    public static final String GENSTATUS = "genstatus";

    /**
     * 集成业务状态
     */
    public static final String INTEGRATEBUSSTATUS = "integratebusstatus";

    /**
     * 最近推送时间
     */
    public static final String LAST_PUSH_TIME = "lastpushtime";

    /**
     * 是否可下发
     */
    public static final String INTEGR_DOWN = "integrdown";

    /**
     * 集成异常信息
     */
    public static final String INTEGR_EX_INFO = "integrexinfo";

    // ===== 规则特殊设置 =====

    /**
     * 考勤项目为0的不推送
     */
    public static final String SPECIAL_SET_A = "A";

    /**
     * 停发状态的考勤档案不推送
     */
    public static final String SPECIAL_SET_C = "C";

    /**
     * 校验封存时间与存档日期
     */
    public static final String SPECIAL_SET_D = "D";

    // ===== 页面 =====

    /**
     * 撤回子任务
     */
    public static final String PAGE_WTIS_WITHDRAWTASK = "wtis_withdrawtask";

    /**
     * 推送范围确认
     */
    public static final String PAGE_WTIS_PUSHCONFIRM = "wtis_pushconfirm";

    /**
     * 存档日期确认
     */
    public static final String PAGE_WTIS_STORAGE_CONFIRM = "wtis_storageconfirm";

}
