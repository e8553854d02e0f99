/* Stand-in for the task framework's sub-task state machine (working replacement: stores the state and counters, sums them onto the task). */
package kd.wtc.wtbs.business.task.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCCalSubTaskEntity;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.base.WTCTaskCategoryRegistry;

/**
 * Moves sub-tasks between states.
 */
public final class WTCTaskStateTransfer {

    private static final Log LOG = LogFactory.getLog(WTCTaskStateTransfer.class);

    private WTCTaskStateTransfer() {
    }

    /**
     * Moves a sub-task to the target's state, storing the target's times and run counters on the
     * sub-task row, and sums the counters of all the task's sub-tasks onto the task row.
     *
     * @return false (nothing stored) when the sub-task does not exist, belongs to another task, is
     *         already in a terminal state (finished, terminated, failed) or the target has no state
     */
    public static boolean transferToSpecialStateSub(long subTaskId, long mainTaskId, WTCCalSubTaskEntity target,
            String category) {
        if (target == null || target.getSubTaskStatus() == null) {
            return false;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(WTCTaskCategoryRegistry.subTaskEntity(category));
        synchronized (WTCTaskStateTransfer.class) {
            DynamicObject row = helper.loadSingle(subTaskId);
            if (row == null || row.getLong("taskid") != mainTaskId) {
                LOG.warn("transferToSpecialStateSub refused: sub-task {} of task {} not found", subTaskId, mainTaskId);
                return false;
            }
            WTCSubTaskStatus current = WTCSubTaskStatus.fromCode(row.getString("status"));
            if (current != null && current.isTerminal()) {
                LOG.warn("transferToSpecialStateSub refused: sub-task {} is already {}", subTaskId, current);
                return false;
            }
            WTCTaskServiceHelper.writeSubTask(row, target);
            helper.updateOne(row);
            WTCTaskServiceHelper.rollUpSubTasks(category, mainTaskId);
        }
        return true;
    }
}
