/* Stand-in for the companion library's attendance-state service (working replacement: reads the stored wtp_attstateinfo rows). */
package kd.wtc.wtp.business.attstateinfo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.common.model.attstateinfo.AttStateInfoBO;

/**
 * The attendance state (storage limit) of attendance files.
 */
public class AttStateInfoService {

    private static final AttStateInfoService INSTANCE = new AttStateInfoService();

    public static AttStateInfoService getInstance() {
        return INSTANCE;
    }

    /**
     * One {@link AttStateInfoBO} per {@code wtp_attstateinfo} row of the given file boids
     * (fileBoid = {@code attfileboid}, storageTo = {@code storageto}). Never null.
     */
    public List<AttStateInfoBO> queryAttStateInfoByBoid(List<Long> attFileBoIds) {
        List<AttStateInfoBO> result = new ArrayList<>();
        if (attFileBoIds == null || attFileBoIds.isEmpty()) {
            return result;
        }
        DynamicObject[] rows = new HRBaseServiceHelper("wtp_attstateinfo").query("id,attfileboid,storageto",
                new QFilter[]{new QFilter("attfileboid", "in", attFileBoIds)});
        for (DynamicObject row : rows) {
            AttStateInfoBO bo = new AttStateInfoBO();
            bo.setFileBoid(row.getLong("attfileboid"));
            bo.setStorageTo(row.getDate("storageto"));
            result.add(bo);
        }
        return result;
    }
}
