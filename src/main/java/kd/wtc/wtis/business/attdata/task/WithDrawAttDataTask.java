/*
 * Runs as a scheduled task that withdraws integrated attendance data for attendance file ids
 * passed as a JSON list in the task parameters. It processes the ids in batches under one session
 * id, collecting the succeeded and failed ids and reporting progress. When done, it marks the
 * integrate record, saves the counts on the withdraw subtask record, publishes them as custom data
 * and fires the withdraw-finished extension. In every path that reaches the try block or the early
 * return, the task id is removed from the IntegrationService cache list.
 */
package kd.wtc.wtis.business.attdata.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.task.enums.TaskCategoryEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtis.business.attdata.service.IntegrationService;
import kd.wtc.wtis.business.punchcarddata.PunchCardDataService;
import kd.wtc.wtis.business.web.attdataintegrate.AttDataGenerateHelper;
import kd.wtc.wtis.business.web.attdataintegrate.AttDataIntegrateHelper;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;

/**
 * 考勤撤回
 */
public class WithDrawAttDataTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(PunchCardDataService.class);
    
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        // Progress starts at zero before any parameter parsing, so the caller sees the task as
        // started even if it ends early.
        feedbackProgress(0, IntegrationKDString.pushIng(), null);
        // The result is filled only on the successful path through setResult, but it is published
        // as custom data in every case.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        dealWithDraw(params, result);
        feedbackCustomdata(result);
    }
    
    private void dealWithDraw(Map<String, Object> params, Map<String, Object> result) {
        String attDataNumber = (String) params.get("version");
        // TASK_ID must be a numeric string; a parse failure here happens before the try block, so
        // the finally cleanup does not run.
        Long taskId =  Long.parseLong((String) params.get(AttDataIntegrateConstants.TASK_ID));
        
        List<Long> successFileIds = getIntegrateSuccessFile(params);
        // With no file ids, only the cache entry is cleared; no record is updated, the result map
        // stays empty and no extension fires.
        if (CollectionUtils.isEmpty(successFileIds)) {
            removeTaskCache(taskId);
            return;
        }
        int size = successFileIds.size();
        // One session id is shared by every batch of this run, so all recall calls belong to the
        // same withdraw session.
        String sessionId = UUID.randomUUID().toString();
        List<Long> successFileId = Lists.newArrayListWithExpectedSize(successFileIds.size());
        List<Long> failFileId = Lists.newArrayListWithExpectedSize(successFileIds.size());
        
        // 分批次防止数据量过大
        int ATTDATA_WITH_DRAW_SIZE = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue(
            WithDrawAttDataTask.class.getName() + ".withdraw.size", 500);
        
        try {
            // With 1200 ids and a batch size of 500, the batches are 0 to 499, 500 to 999 and 1000
            // to 1199.
            for (int index = 0; index < size; index += ATTDATA_WITH_DRAW_SIZE) {
                int end = index + ATTDATA_WITH_DRAW_SIZE;
                int limit = ATTDATA_WITH_DRAW_SIZE;
                if (end > size) {
                    // The last, partial batch is trimmed to what remains: end 1500 minus size 1200
                    // is 300, so the limit is 500 - 300 = 200.
                    limit = ATTDATA_WITH_DRAW_SIZE - (end - size);
                } else {
                    // Progress is reported only for full batches, rounded down to two places:
                    // 500/1200 gives 0.41, shown as 41, and 1000/1200 gives 83. The final value of
                    // 100 comes after the loop.
                    feedbackProgress(BigDecimal.valueOf(end).divide(BigDecimal.valueOf(size), 2, RoundingMode.DOWN)
                            .multiply(BigDecimal.valueOf(100)).intValue(), IntegrationKDString.withDrawDataIng(),
                            null);
                }
                // Each batch re-streams the whole list from its start and skips to the offset, so
                // ordering follows the deserialized list.
                List<Long> attfileList =
                        successFileIds.stream().skip(index).limit(limit).collect(Collectors.toList());
                Map<String, List<Long>> recallAttRecordMap = AttDataIntegrateHelper.getInstance()
                    .recallAttRecord(attDataNumber,
                        attfileList, taskId,
                        sessionId);
                // A batch that returns no map adds nothing to either list and the loop simply
                // moves on.
                if (WTCCollections.isEmpty(recallAttRecordMap)) {
                    continue;
                }
                List<Long> batchSuccessFileId = recallAttRecordMap.get(AttDataIntegrateConstants.SUCCESSFILE_IDS);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("AttDataIntegrateList afterDoOperation successFileId:{}",
                        SerializationUtils.toJsonString(batchSuccessFileId));
                }
                if (!CollectionUtils.isEmpty(batchSuccessFileId)) {
                    successFileId.addAll(batchSuccessFileId);
                }
                List<Long> batchfailFileId = recallAttRecordMap.get(AttDataIntegrateConstants.ERRORFILE_IDS);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("AttDataIntegrateList_afterDoOperation_failFileId:{}",
                        SerializationUtils.toJsonString(batchfailFileId));
                }
                if (!CollectionUtils.isEmpty(batchfailFileId)) {
                    failFileId.addAll(batchfailFileId);
                }

            }
            // Runs once after all batches, whatever the mix of successes and failures.
            AttDataGenerateHelper.updateAttDataIntegrate(taskId, null, null,
                TaskCategoryEnum.WTIS_ATTWITHDRAW.getCode());
            feedbackProgress(100, IntegrationKDString.pushIng(), null);
            // Only the counts are published, not the ids themselves.
            setResult(result, successFileId.size(), failFileId.size(), params);
            // 保存结果
            HRBaseServiceHelper subTaskHelper = new HRBaseServiceHelper(AttDataIntegrateConstants.PAGE_WTIS_WITHDRAWTASK);
            DynamicObject dynamicObject =
                new DynamicObject(
                    MetadataServiceHelper.getDataEntityType(AttDataIntegrateConstants.PAGE_WTIS_WITHDRAWTASK));
            // The record id comes from the SUBTASKID parameter, linking the saved counts to the
            // subtask that launched this run.
            dynamicObject.set("id", params.get(AttDataIntegrateConstants.SUBTASKID));
            dynamicObject.set("succeedattfile", successFileId.size());
            dynamicObject.set("failedattfile", failFileId.size());
            dynamicObject.set("taskId", taskId);
            subTaskHelper.save(new DynamicObject[] {dynamicObject});

            // 撤回完成后续操作
            AttDataTaskExtHelper.withdrawTaskFinished(taskId, successFileId, failFileId, (Map<String, Object>) params.get("extParams"));
        } catch (Exception e) {
            // Any failure in the batches, the record updates or the extension logs a warning and
            // returns, leaving the result empty; the finally block still clears the cache.
            LOG.warn("withdraw error", e);
            return;
        } finally {
            removeTaskCache(taskId);
        }
    }
    
    private void removeTaskCache(Long taskId) {
        List<Long> cacheList = IntegrationService.getInstance().getCacheList();
        // taskId is a Long, so this calls remove(Object) and deletes the matching id, not the
        // element at an index.
        cacheList.remove(taskId);
        IntegrationService.getInstance().refreshCache(cacheList);
    }
    
    private List<Long> getIntegrateSuccessFile(Map<String, Object> params) {
        Object attfileSelectObject = params.get(AttDataIntegrateConstants.ATTFILE_LIST_STR);
        // An absent list returns an empty list, so the caller takes the early-return path.
        if (attfileSelectObject == null) {
            return Collections.emptyList();
        }
        return SerializationUtils
            .fromJsonString((String) attfileSelectObject, List.class);
    }
    
    /**
     * The version and subtask id are echoed back so the consumer of the custom data can match the
     * result to its request.
     */
    private void setResult(Map<String, Object> result, int successAttfileBidSize, int errorAttfileBidSize, Map<String, Object> params) {
        result.put(AttDataIntegrateConstants.SUCCESS, successAttfileBidSize);
        result.put(AttDataIntegrateConstants.ERROR, errorAttfileBidSize);
        result.put("version", params.get("version"));
        result.put(AttDataIntegrateConstants.SUBTASKID, params.get(AttDataIntegrateConstants.SUBTASKID));
    }
    
}
