/* Stand-in for the companion library's per-person attendance period query (working replacement: joins wtp_perattperiod, wtte_settleinfo and wtp_attstateinfo rows). */
package kd.wtc.wtbs.business.web.attperiod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.period.PerAttPeriod;
import kd.wtc.wtbs.common.model.period.PerAttPeriodAndStateInfo;
import kd.wtc.wtbs.common.model.period.PerAttPeriodQueryParam;
import kd.wtc.wtbs.common.model.wtteinfo.AttStateInfo;

/**
 * Per-person attendance periods and their settle states, per attendance file.
 */
public class PerAttPeriodQueryServiceImpl {

    /** Settle status of a sealed period. */
    private static final String SEALED = "1";

    private static final PerAttPeriodQueryServiceImpl INSTANCE = new PerAttPeriodQueryServiceImpl();

    public static PerAttPeriodQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * One entry per file boid of {@code attFileBoIdSet} that has at least one matching
     * {@code wtp_perattperiod} row (a boid without periods gets no entry). Periods are restricted
     * to {@code periodIdSet} (their {@code attperiodentry}) and to those overlapping
     * {@code [startDate, endDate]}, each restriction only when set. Each entry holds
     * <ul>
     * <li>{@code storageTo} = {@code wtp_attstateinfo.storageto} of the boid (null when none);</li>
     * <li>one {@link AttStateInfo} per period, ordered by period begin date: id = the period's
     * {@code wtte_settleinfo} row id (null when none), storageTime = its {@code storagedate} when
     * {@code busstatus} is "1" (null otherwise), perAttPeriod = (primaryId = period id, begin and
     * end dates, fileId = the period's {@code attfile} version id).</li>
     * </ul>
     */
    public List<PerAttPeriodAndStateInfo> queryPerAttPeriodAndStateInfo(PerAttPeriodQueryParam param) {
        List<PerAttPeriodAndStateInfo> result = new ArrayList<>();
        Set<Long> boIds = param == null ? null : param.getAttFileBoIdSet();
        if (boIds == null || boIds.isEmpty()) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("attfileboid", "in", boIds));
        if (param.getPeriodIdSet() != null) {
            filters.add(new QFilter("attperiodentry", "in", param.getPeriodIdSet()));
        }
        if (param.getStartDate() != null) {
            filters.add(new QFilter("perattenddate", ">=", param.getStartDate()));
        }
        if (param.getEndDate() != null) {
            filters.add(new QFilter("perattbegindate", "<=", param.getEndDate()));
        }
        DynamicObject[] periods = new HRBaseServiceHelper("wtp_perattperiod").query(
                "id,attfileboid,attfile,attperiodentry,perattbegindate,perattenddate", filters.toArray(new QFilter[0]));
        if (periods.length == 0) {
            return result;
        }

        List<Long> periodIds = new ArrayList<>(periods.length);
        for (DynamicObject period : periods) {
            periodIds.add(period.getLong("id"));
        }
        Map<Long, DynamicObject> settleByPeriod = new HashMap<>();
        DynamicObject[] settles = new HRBaseServiceHelper("wtte_settleinfo").query("id,perattperiod,busstatus,storagedate",
                new QFilter[]{new QFilter("perattperiod", "in", periodIds)});
        for (DynamicObject settle : settles) {
            settleByPeriod.putIfAbsent(settle.getLong("perattperiod"), settle);
        }
        Map<Long, Date> storageToByBoId = new HashMap<>();
        DynamicObject[] states = new HRBaseServiceHelper("wtp_attstateinfo").query("id,attfileboid,storageto",
                new QFilter[]{new QFilter("attfileboid", "in", boIds)});
        for (DynamicObject state : states) {
            storageToByBoId.putIfAbsent(state.getLong("attfileboid"), state.getDate("storageto"));
        }

        Map<Long, List<AttStateInfo>> infosByBoId = new LinkedHashMap<>();
        for (DynamicObject period : periods) {
            PerAttPeriod perAttPeriod = new PerAttPeriod();
            perAttPeriod.setPrimaryId(period.getLong("id"));
            perAttPeriod.setPerAttBeginDate(period.getDate("perattbegindate"));
            perAttPeriod.setPerAttEndDate(period.getDate("perattenddate"));
            perAttPeriod.setFileId(period.getLong("attfile"));

            AttStateInfo info = new AttStateInfo();
            info.setPerAttPeriod(perAttPeriod);
            DynamicObject settle = settleByPeriod.get(perAttPeriod.getPrimaryId());
            if (settle != null) {
                info.setId(settle.getLong("id"));
                info.setStorageTime(SEALED.equals(settle.getString("busstatus")) ? settle.getDate("storagedate") : null);
            }
            infosByBoId.computeIfAbsent(period.getLong("attfileboid"), k -> new ArrayList<>()).add(info);
        }
        Comparator<AttStateInfo> byBegin = Comparator.comparing(info -> info.getPerAttPeriod().getPerAttBeginDate(),
                Comparator.nullsLast(Comparator.naturalOrder()));
        for (Map.Entry<Long, List<AttStateInfo>> entry : infosByBoId.entrySet()) {
            List<AttStateInfo> infos = entry.getValue();
            infos.sort(byBegin);
            PerAttPeriodAndStateInfo periodAndState = new PerAttPeriodAndStateInfo();
            periodAndState.setAttFileBoID(entry.getKey());
            periodAndState.setStorageTo(storageToByBoId.get(entry.getKey()));
            periodAndState.setAttStateInfoList(infos);
            result.add(periodAndState);
        }
        return result;
    }
}
