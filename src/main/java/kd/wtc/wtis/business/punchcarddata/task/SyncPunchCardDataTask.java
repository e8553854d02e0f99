/*
 * Scheduled task that first runs the push work of PunchCardDataService and then removes archivable
 * punch card rows batch by batch.
 */
package kd.wtc.wtis.business.punchcarddata.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtis.business.punchcarddata.PunchCardDataHelper;
import kd.wtc.wtis.business.punchcarddata.PunchCardDataService;

/**
 * 推送考勤信息到其他业务系统的任务
 */
public class SyncPunchCardDataTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(PunchCardDataService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        PunchCardDataService punchCardDataService = PunchCardDataService.getInstance();
        punchCardDataService.dealWithTask();
        // Deletion runs only after dealWithTask returns normally; an exception from the push work
        // skips it.
        deleteData();
    }


    private void deleteData() {
        try {
            // Loops until the filter matches nothing; each pass removes at most one batch, and
            // deleted rows drop out of the next query.
            while (true) {
                //分次查找
                List<Object> ids = PunchCardDataHelper.getDeleteDataIds();
                if (WTCCollections.isEmpty(ids)) {
                    return;
                }
                //删除
                PunchCardDataHelper.deletePkIds(ids);
                LOG.warn("SyncPunchCardDataTask_delete_cardDate_total_{}", ids.size());
            }
        } catch (Exception e) {
            // Any failure ends the loop and is only logged, so the task still completes; rows not
            // yet deleted wait for a later run.
            LOG.warn("SyncPunchCardDataTask_delete_cardDate_error_", e);
        }
    }
}
