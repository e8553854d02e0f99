/*
 * Stores per-task extension parameters in the distributed cache as JSON and reads them back,
 * optionally clearing them, when an attendance task ends. The cache key is built from the "wtis"
 * module code, the task category and the task id, so a read only finds what a write with the same
 * category and id stored. When a push task finishes, the cached parameters are read, cleared and
 * handed to the shared task-end hook. When a withdraw task finishes, it passes its parameters in
 * directly, and they go to the withdraw-finished extension plugin.
 */
package kd.wtc.wtis.business.attdata.task;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.wtc.wtis.business.task.AttDataWithdrawTaskFinishedEventArgs;
import kd.sdk.wtc.wtis.business.task.AttDataWithdrawTaskFinishedExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.task.WTCTaskExtHelper;
import kd.wtc.wtbs.business.task.enums.TaskCategoryEnum;
import kd.wtc.wtbs.common.util.WTCCacheUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;

public class AttDataTaskExtHelper {
    /**
     * Parameter key under which extension parameters travel in task parameters; the withdraw task
     * reads the same literal "extParams".
     */
    public static final String EXT_PARAMS = "extParams";
    private static final Log logger = LogFactory.getLog(AttDataTaskExtHelper.class);


    /**
     * 缓存业务接口扩展参数
     */
    public static void cacheSdkExtParams(long taskId, Map<String, Object> extParams, String taskCategory) {
        DistributeSessionlessCache cache = WTCCacheUtils.getCache();
        // The suffix is the category code, then "_extparams_", then the id, so task 42 gives
        // "<category>_extparams_42"; the read method must build exactly the same key.
        String cacheKey = WTCCacheUtils.getKey("wtis", taskCategory + "_extparams_" + taskId);
        // Writing an empty map removes any earlier entry, so a later read for the same task does
        // not pick up stale parameters.
        if (WTCCollections.isNotEmpty(extParams)) {
            cache.put(cacheKey, SerializationUtils.toJsonString(extParams));
        } else {
            cache.remove(cacheKey);
        }
    }

    /**
     * 获取缓存中业务接口扩展参数
     */
    public static Map<String, Object> getCachedSdkExtParams(long taskId, boolean isClear, String taskCategory) {
        DistributeSessionlessCache cache = WTCCacheUtils.getCache();
        String cacheKey = WTCCacheUtils.getKey("wtis", taskCategory + "_extparams_" + taskId);
        // The value is fetched before the optional removal, so a clearing read still returns what
        // was cached.
        String extParamsStr = (String) cache.get(cacheKey);
        if (isClear) {
            cache.remove(cacheKey);
        }
        // A missing or empty cached string yields an immutable empty map rather than a parse
        // attempt.
        return WTCStringUtils.isNotEmpty(extParamsStr)
                ? SerializationUtils.fromJsonString(extParamsStr, Map.class)
                : Collections.emptyMap();
    }

    /**
     * 考勤推送结束扩展插件
     */
    public static void attPushTaskFinished(Long taskId) {
        String taskCategory = TaskCategoryEnum.WTIS_ATTPUSH.getCode();
        //获取业务接口扩展参数
        Map<String, Object> extParams = AttDataTaskExtHelper.getCachedSdkExtParams(taskId, true, taskCategory);
        logger.info("attPushTaskFinished: {},{}", taskId,extParams);
        WTCTaskExtHelper.afterTaskEnd(taskId, TaskCategoryEnum.WTIS_ATTPUSH.getCode(), extParams);
    }

    /**
     * 考勤撤回结束扩展插件
     */
    public static void withdrawTaskFinished(Long taskId,
                                            List<Long> successAttFileBoids,
                                            List<Long> failedAttFileBoids,
                                            Map<String, Object> extParams) {
        logger.info("withdrawTaskFinished: taskId={},successAttFileBoids.size={},failedAttFileBoids.size={},extParams={}",taskId,
                WTCCollections.isNotEmpty(successAttFileBoids) ? successAttFileBoids.size() : 0,
                WTCCollections.isNotEmpty(failedAttFileBoids) ? failedAttFileBoids.size() : 0,
                extParams
                );
        // Substitutes an empty map so the event arguments and the JSON log always receive a map
        // object.
        final Map<String, Object> notEmptyExtParams = (WTCCollections.isNotEmpty(extParams) ? extParams : Collections.emptyMap());
        // Looks up the withdraw-finished extension by its interface and name; the lambda below
        // runs against each plugin instance the proxy supplies.
        WTCPluginProxyFactory.create(AttDataWithdrawTaskFinishedExtPlugin.class,
                        "kd.sdk.wtc.wtis.business.task.AttDataWithdrawTaskFinishedExtPlugin")
                .invokeReplace(instance -> {
            // Serialized once so the start and end log lines show the same text.
            String extParamsString  = SerializationUtils.toJsonString(notEmptyExtParams);
            AttDataWithdrawTaskFinishedEventArgs withdrawTaskFinishedEventArgs = new AttDataWithdrawTaskFinishedEventArgs(
                    taskId,
                    notEmptyExtParams,
                    successAttFileBoids,
                    failedAttFileBoids
            );
            logger.info("考勤数据撤回任务结束扩展接口开始 taskId={},successAttFileBoids={},failedAttFileBoids={},extParams={}",
                    taskId,
                    successAttFileBoids,
                    failedAttFileBoids,
                    extParamsString);
            // Succeeded and failed id lists are passed through as given by the caller, not copied
            // or filtered.
            instance.afterTaskFinished(withdrawTaskFinishedEventArgs);
            logger.info("考勤数据撤回任务结束扩展接口结束 taskId={},successAttFileBoids={},failedAttFileBoids={},extParams={}",
                    taskId,
                    successAttFileBoids,
                    failedAttFileBoids,
                    extParamsString);
        });
    }
}
