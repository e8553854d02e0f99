/*
 * Reads, saves and deletes rows of the wtis_punchcarddata entity through one shared
 * HRBaseServiceHelper. The push side selects rows whose status is 0 or 1, whose modifytime is
 * before a given date and whose times is below the configured retry limit. getSynTaskDataIdList
 * first finds the oldest such modifytime, then walks back from the given date one calendar month
 * at a time and collects primary keys for each window. The archive side builds one combined filter
 * from the archive period and the retry limit. Callers fetch ids in batches with getDeleteDataIds
 * and pass them to deletePkIds until nothing more is returned.
 */
package kd.wtc.wtis.business.punchcarddata;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;

public class PunchCardDataHelper {
    private static final Log LOG = LogFactory.getLog(PunchCardDataHelper.class);
    /**
     * Shared by every static and instance method, so all reads, saves and deletes in this class go
     * to the wtis_punchcarddata entity.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("wtis_punchcarddata");

    // 自定义查询最大数据量
    private final int MAX_NUMBER = WTCAppContextHelper.getProjectParams().getIntValue("kd.wtc.wtis.punchcard.queryIdSize",300000);

    // 获取实例
    public static PunchCardDataHelper getInstance() {
        // Returns the bean held by WTCAppContextHelper rather than building a new object; the
        // instance field MAX_NUMBER is read once for each instance that gets constructed.
        return WTCAppContextHelper.getBean(PunchCardDataHelper.class);
    }

    /**
     * 获取待推送任务数据
     *
     * @return DynamicObject[]
     */
    @Deprecated
    public DynamicObject[] getSynTaskData(Date curDate) {
        // One query capped at MAX_NUMBER rows in oldest-first order; unlike getSynTaskDataIdList
        // it is not split by month, so rows past the cap are simply not returned.
        List<String> statusList = Lists.newArrayListWithExpectedSize(2);
        statusList.add("0");
        statusList.add("1");
        QFilter statusQFilter = new QFilter("status", "in", statusList);
        QFilter modifyTimeQFilter = new QFilter("modifytime", "<", curDate);
        QFilter timesQFilter = new QFilter("times", "<", WTISSystemParamQueryUtil.getMaxSynTime());
        return HELPER.query("id", new QFilter[]{statusQFilter, modifyTimeQFilter, timesQFilter}, "modifytime asc", MAX_NUMBER);
    }


    //取当天之前
    public List<Object> getSynTaskDataIdList(Date curDate) {
        // 先查询最小时间
        Date minModifyTime = getMinModifyTimeOfSynTask(curDate);
        // No pending row before curDate means nothing needs pushing, so the month loop is skipped
        // entirely.
        if (minModifyTime == null) {
            return new ArrayList<>();
        }
        // 待推送/推送失败 同步失败未达最大次数
        List<String> statusList = Lists.newArrayListWithExpectedSize(2);
        statusList.add("0");
        statusList.add("1");
        // Read once and reused for every monthly window, so all windows compare against the same
        // retry limit.
        final int maxSynTime = WTISSystemParamQueryUtil.getMaxSynTime();
        QFilter statusQFilter = new QFilter("status", "in", statusList);
        QFilter timesQFilter = new QFilter("times", "<", maxSynTime);

        // 按月分段查询
        List<Object> result = new ArrayList<>();
        // 窗口结束时间
        Date windowEndDate = curDate;
        // 窗口开始时间，取当月月初
        Calendar windowStartCal = Calendar.getInstance();
        windowStartCal.setTime(curDate);
        // The first window runs from midnight on the first day of curDate's month up to curDate
        // itself; e.g. curDate 15 March 10:00 gives [1 March 00:00, 15 March 10:00).
        windowStartCal.set(Calendar.DAY_OF_MONTH, 1);
        windowStartCal.set(Calendar.HOUR_OF_DAY, 0);
        windowStartCal.set(Calendar.MINUTE, 0);
        windowStartCal.set(Calendar.SECOND, 0);
        windowStartCal.set(Calendar.MILLISECOND, 0);
        // Stops once a window's end is no later than the oldest pending time. Example: oldest 20
        // January and curDate 15 March give [1 Mar, 15 Mar), [1 Feb, 1 Mar) and [20 Jan, 1 Feb);
        // windowEndDate then becomes 1 January, which is not after 20 January, so the loop ends.
        while (windowEndDate.after(minModifyTime)) {
            // Clamps the last window to the oldest pending time so no earlier month is queried.
            Date start = windowStartCal.getTime().before(minModifyTime) ? minModifyTime : windowStartCal.getTime();
            // 时间
            QFilter rangeStartFilter = new QFilter("modifytime", ">=", start);
            QFilter rangeEndFilter = new QFilter("modifytime", "<", windowEndDate);
            // 逐月查询
            List<Object> list = QueryServiceHelper.queryPrimaryKeys("wtis_punchcarddata", new QFilter[]{rangeStartFilter, rangeEndFilter, statusQFilter, timesQFilter}, "id", MAX_NUMBER);

            // The last query argument caps each window at MAX_NUMBER keys separately, so the
            // combined list can exceed MAX_NUMBER; keys are appended newest month first.
            if (WTCCollections.isNotEmpty(list)) {
                result.addAll(list);
            }

            // 继续下一波，起点改为本次查询的结束值
            windowEndDate = windowStartCal.getTime();
            // 向前滑动一个月
            windowStartCal.add(Calendar.MONTH, -1);
        }
        return result;
    }

    // 取这次查询之前已经存在的待推送任务的最小时间
    private Date getMinModifyTimeOfSynTask(Date curDate) {
        List<String> statusList = Lists.newArrayListWithExpectedSize(2);
        statusList.add("0");
        statusList.add("1");
        QFilter statusQFilter = new QFilter("status", "in", statusList);
        QFilter modifyTimeQFilter = new QFilter("modifytime", "<", curDate);
        QFilter timesQFilter = new QFilter("times", "<", WTISSystemParamQueryUtil.getMaxSynTime());
        // Sorted ascending with a limit of 1, so the single row returned carries the oldest
        // modifytime among pending rows.
        DynamicObject[] result = HELPER.query("modifytime", new QFilter[]{modifyTimeQFilter, statusQFilter, timesQFilter}, "modifytime asc", 1);
        if (result == null || result.length == 0) {
            return null;
        }
        return result[0].getDate("modifytime");
    }

    /**
     * 根据批次号获取待更新数据
     *
     * @param batchNumber 批次号
     * @return DynamicObject[]
     */
    public static DynamicObject[] getDataByBatchNumber(String batchNumber) {
        // Loads full objects for every row whose batchnumber equals the argument, with no row
        // limit.
        return HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("batchnumber", "=", batchNumber)});
    }

    // 根据id集合获取数据
    public static DynamicObject[] getDataByIdList(List<Long> idList) {
        // idList must not be null, since toArray is called on it directly.
        return HELPER.loadDynamicObjectArray(idList.toArray(new Long[0]));
    }

    /**
     * 根据当前表单主键（类型可能是Long）获取数据
     *
     * @param idList id集合
     * @return DynamicObject[]
     */
    public static DynamicObject[] getDataByIdListNew(List<Object> idList) {
        // Accepts keys of any type, such as those returned by queryPrimaryKeys in
        // getSynTaskDataIdList.
        return HELPER.loadDynamicObjectArray(idList.toArray(new Object[0]));
    }

    // 保存或更新数据
    public static void saveData(DynamicObject[] punchCardData) {
        // Only the array length is logged, and reading it requires punchCardData to be non-null.
        LOG.info("PunchCardDataHelper.saveData punchCardData={}", punchCardData.length);
        HELPER.save(punchCardData);
    }
    /**
     * 获取待归档数据
     *
     * @return DynamicObject[]
     */
    @Deprecated
    public static DynamicObject[] getDeleteData() {
        int deleteBatchSize = getDeleteBatchSize();
        // Returns at most one delete batch of ids ordered by id, using the same filter as
        // getDeleteDataIds.
        return HELPER.query("id", getqFilters(), "id",deleteBatchSize);
    }

    private static QFilter[] getqFilters() {
        // Archive period in months; the calendar moves back that many months from now, e.g. 3 puts
        // the cutoff at this moment three months ago.
        int month = WTISSystemParamQueryUtil.getArchivePolicy();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -month);
        //创建时间和打卡日期都必须早于归档期限的数据才删除
        QFilter creatTimeQFilter = new QFilter("createtime", "<", calendar.getTime());
        creatTimeQFilter.and(new QFilter("punchcarddate", "<", calendar.getTime()));

        //推送失败并且到达最大推送次数的数据才会被删除
        QFilter timesQFilter = new QFilter("times", ">=", WTISSystemParamQueryUtil.getMaxSynTime());
        QFilter failQStatusFilter = new QFilter("status", "=", "1");
        QFilter failQFilter = timesQFilter.and(failQStatusFilter);
        //推送成功的数据会被删除
        QFilter successQFilter = new QFilter("status", "=", "2");
        QFilter statusFilter = successQFilter.or(failQFilter);
        // The finished filter selects rows created and punched before the cutoff that also have
        // either status 2, or status 1 with times at or above the retry limit.
        creatTimeQFilter.and(statusFilter);
        // Wrapped in a one-element array because the query helpers take an array of filters.
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = creatTimeQFilter;
        return qFilters;

    }

    /**
     * 获取待归档数据的id
     *
     * @return List<Object>
     */
    public static List<Object> getDeleteDataIds() {
        int deleteBatchSize = getDeleteBatchSize();
        // Each call returns at most getDeleteBatchSize ids; deleted rows no longer match, so
        // repeated calls work through the remaining rows.
        return QueryServiceHelper.queryPrimaryKeys("wtis_punchcarddata", getqFilters(), "id", deleteBatchSize);
    }

    /**
     * 获取每批删除的数量
     */
    public static int getDeleteBatchSize() {
        // Read on every call, defaulting to 200000 when the key is not set.
        return WTCAppContextHelper.getWTCParams().getIntValue("kd.wtc.wtis.punchcard.deleteBatchSize",200000);
    }

    /**
     * 根据id批量删除归档数据
     *
     * @param ids 需要删除的数据的id
     */
    public static void deleteByPkIds(List<Long> ids) {
        if (WTCCollections.isNotEmpty(ids)) {
            // Copied into a List<Object> only to match the parameter type of deletePkIds; an empty
            // list does nothing.
            deletePkIds(new ArrayList<>(ids));
        }
    }

    public static void deletePkIds(List<Object> ids) {
        if (WTCCollections.isNotEmpty(ids)) {
            // Removes all rows whose primary keys are in ids in a single call.
            HELPER.delete(ids.toArray());
        }
    }

}
