/* Stand-in for the companion library's attendance-file schedule query (working replacement: filters the stored wtp_attfileschedule rows). */
package kd.wtc.wtbs.business.web.file.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;

/**
 * Schedules attached to attendance files. Only the card schedule ({@code wtp_attfileschedule}:
 * {@code card}, {@code attfilevid} = file version, {@code attfileid} = file boid) is kept here.
 */
public class AttFileScheduleServiceImpl {

    private static final AttFileScheduleServiceImpl INSTANCE = new AttFileScheduleServiceImpl();

    public static AttFileScheduleServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The card-schedule rows matching the parameter's filter (all rows when it has none), with
     * {@code id, card, attfilevid, attfileid}. Never null.
     */
    public List<DynamicObject> queryAttFileScheduleByList(AttFileScheduleConfig config, AttFileScheduleQueryParam param) {
        QFilter filter = param == null || param.getqFilter() == null ? new QFilter("1", "=", 1) : param.getqFilter();
        DynamicObject[] rows = new HRBaseServiceHelper("wtp_attfileschedule")
                .query("id,card,attfilevid,attfileid", new QFilter[]{filter});
        return rows == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(rows));
    }
}
