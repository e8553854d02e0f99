/* Stand-in for the task framework's task persistence helper (working replacement: reads and writes the category's task, sub-task and detail rows). */
package kd.wtc.wtbs.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCCalSubTaskEntity;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskDetailEntity;
import kd.wtc.wtbs.business.task.base.WTCTaskCategoryRegistry;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;

/**
 * Task rows of a category (for {@code wtis_payatt}: {@code wtis_payatttask},
 * {@code wtis_payattsubtask}, {@code wtis_payatttaskdetail}). Sub-task rows carry {@code taskid},
 * {@code shardingindex}, {@code status} (a {@link WTCSubTaskStatus} code), {@code startdate},
 * {@code enddate}, {@code refreshtime} and the person/file counters
 * {@code total|run|succeed|failed|notrun} + {@code attperson|attfile}.
 */
public final class WTCTaskServiceHelper {

    /** Counter fields shared by sub-task rows and the task row. */
    public static final String[] COUNTER_FIELDS = {"totalattperson", "runattperson", "succeedattperson",
        "failedattperson", "notrunattperson", "totalattfile", "runattfile", "succeedattfile", "failedattfile",
        "notrunattfile"};

    private WTCTaskServiceHelper() {
    }

    /**
     * The details of one sub-task of a task, by detail id.
     *
     * @param detailIds null for all details of the sub-task, else only these detail ids
     */
    public static List<WTCCalTaskDetailEntity> batchLoadTaskDetailByTaskIdAndSubTaskId(String category,
            long mainTaskId, long subTaskId, Collection<Long> detailIds) {
        QFilter filter = new QFilter("taskid", "=", mainTaskId);
        filter.and(new QFilter("subtaskid", "=", subTaskId));
        if (detailIds != null) {
            filter.and(new QFilter("id", "in", detailIds));
        }
        DynamicObject[] rows = new HRBaseServiceHelper(WTCTaskCategoryRegistry.detailEntity(category))
                .loadDynamicObjectArray(new QFilter[] {filter});
        List<DynamicObject> sorted = new ArrayList<>(Arrays.asList(rows));
        sorted.sort(Comparator.comparingLong(row -> row.getLong("id")));
        List<WTCCalTaskDetailEntity> result = new ArrayList<>(sorted.size());
        for (DynamicObject row : sorted) {
            WTCCalTaskDetailEntity detail = new WTCCalTaskDetailEntity();
            detail.setId(row.getLong("id"));
            detail.setAttFileBoId(row.getLong("attfileboid"));
            result.add(detail);
        }
        return result;
    }

    /** The sub-task with its state, times and counters, or null when there is no such row. */
    public static WTCCalSubTaskEntity loadSubTaskById(String category, long subTaskId) {
        DynamicObject row = new HRBaseServiceHelper(WTCTaskCategoryRegistry.subTaskEntity(category)).loadSingle(subTaskId);
        return row == null ? null : toSubTaskEntity(row);
    }

    /**
     * Stores the entity's status, times and run counters (not the totals) on its sub-task row and
     * sums the sub-task counters onto the task row. Does nothing for an unknown sub-task.
     */
    public static void updateTaskSub(String category, WTCCalSubTaskEntity subTask) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(WTCTaskCategoryRegistry.subTaskEntity(category));
        DynamicObject row = helper.loadSingle(subTask.getId());
        if (row == null) {
            return;
        }
        writeSubTask(row, subTask);
        helper.updateOne(row);
        rollUpSubTasks(category, row.getLong("taskid"));
    }

    /** Sets the status of a sub-task row with its times: start when RUNNING, end when terminal, refresh always. */
    public static void updateSubTaskStatus(String category, long subTaskId, WTCSubTaskStatus status) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(WTCTaskCategoryRegistry.subTaskEntity(category));
        DynamicObject row = helper.loadSingle(subTaskId);
        if (row == null) {
            return;
        }
        Date now = new Date();
        row.set("status", status.getCode());
        if (status == WTCSubTaskStatus.RUNNING) {
            row.set("startdate", now);
        } else if (status.isTerminal() && row.get("enddate") == null) {
            row.set("enddate", now);
        }
        row.set("refreshtime", now);
        helper.updateOne(row);
    }

    /**
     * Sums the counters of all sub-tasks of a task onto the task row. Returns the updated task row,
     * or null when the task row does not exist.
     */
    public static DynamicObject rollUpSubTasks(String category, long mainTaskId) {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(WTCTaskCategoryRegistry.taskEntity(category));
        DynamicObject task = taskHelper.loadSingle(mainTaskId);
        if (task == null) {
            return null;
        }
        int[] sums = new int[COUNTER_FIELDS.length];
        for (DynamicObject sub : loadSubTaskRows(category, mainTaskId)) {
            for (int i = 0; i < COUNTER_FIELDS.length; i++) {
                sums[i] += sub.getInt(COUNTER_FIELDS[i]);
            }
        }
        for (int i = 0; i < COUNTER_FIELDS.length; i++) {
            task.set(COUNTER_FIELDS[i], sums[i]);
        }
        taskHelper.updateOne(task);
        return task;
    }

    /** Reads a sub-task row into an entity. */
    public static WTCCalSubTaskEntity toSubTaskEntity(DynamicObject row) {
        WTCCalSubTaskEntity sub = new WTCCalSubTaskEntity();
        sub.setId(row.getLong("id"));
        sub.setTaskId(row.getLong("taskid"));
        sub.setSubTaskStatus(WTCSubTaskStatus.fromCode(row.getString("status")));
        sub.setStartDate(row.getDate("startdate"));
        sub.setEndDate(row.getDate("enddate"));
        sub.setRefreshTime(row.getDate("refreshtime"));
        sub.setTotalAttPerson(row.getInt("totalattperson"));
        sub.setRunAttPerson(row.getInt("runattperson"));
        sub.setSucceedAttPerson(row.getInt("succeedattperson"));
        sub.setFailedAttPerson(row.getInt("failedattperson"));
        sub.setNotRunAttPerson(row.getInt("notrunattperson"));
        sub.setTotalAttFile(row.getInt("totalattfile"));
        sub.setRunAttFile(row.getInt("runattfile"));
        sub.setSucceedAttFile(row.getInt("succeedattfile"));
        sub.setFailedAttFile(row.getInt("failedattfile"));
        sub.setNotRunAttFile(row.getInt("notrunattfile"));
        return sub;
    }

    /** Writes an entity's status, times and run counters onto a sub-task row (totals stay). */
    public static void writeSubTask(DynamicObject row, WTCCalSubTaskEntity subTask) {
        Date now = new Date();
        if (subTask.getSubTaskStatus() != null) {
            row.set("status", subTask.getSubTaskStatus().getCode());
        }
        if (subTask.getStartDate() != null) {
            row.set("startdate", subTask.getStartDate());
        }
        if (subTask.getEndDate() != null) {
            row.set("enddate", subTask.getEndDate());
        } else if (subTask.getSubTaskStatus() != null && subTask.getSubTaskStatus().isTerminal()) {
            row.set("enddate", now);
        }
        row.set("refreshtime", subTask.getRefreshTime() != null ? subTask.getRefreshTime() : now);
        row.set("runattperson", subTask.getRunAttPerson());
        row.set("succeedattperson", subTask.getSucceedAttPerson());
        row.set("failedattperson", subTask.getFailedAttPerson());
        row.set("notrunattperson", subTask.getNotRunAttPerson());
        row.set("runattfile", subTask.getRunAttFile());
        row.set("succeedattfile", subTask.getSucceedAttFile());
        row.set("failedattfile", subTask.getFailedAttFile());
        row.set("notrunattfile", subTask.getNotRunAttFile());
    }

    private static DynamicObject[] loadSubTaskRows(String category, long mainTaskId) {
        return new HRBaseServiceHelper(WTCTaskCategoryRegistry.subTaskEntity(category))
                .loadDynamicObjectArray(new QFilter[] {new QFilter("taskid", "=", mainTaskId)});
    }
}
