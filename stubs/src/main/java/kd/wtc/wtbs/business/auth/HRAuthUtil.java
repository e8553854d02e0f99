/* Stand-in for the companion library's permission-field helper (working replacement: reads the fields off attendance-file rows). */
package kd.wtc.wtbs.business.auth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The fine-grained permission fields of attendance-file rows ({@code wtp_attfilebase}). Each map
 * holds (all Long): {@code attfileboid} = the file's boid, {@code attfile} = the version id,
 * {@code employee}, {@code org} and {@code affiliateadminorg} = the referenced ids (0 when empty).
 * The task framework creates one task detail per map.
 */
public final class HRAuthUtil {

    public static final String KEY_ATTFILEBOID = "attfileboid";
    public static final String KEY_ATTFILE = "attfile";
    public static final String KEY_EMPLOYEE = "employee";
    public static final String KEY_ORG = "org";
    public static final String KEY_AFFILIATEADMINORG = "affiliateadminorg";

    private HRAuthUtil() {
    }

    /** One map per row, in the rows' order; null gives an empty list. */
    public static List<Map<String, Object>> getAuthFieldByAttFileDynBatch(List<DynamicObject> attFiles) {
        List<Map<String, Object>> result = new ArrayList<>(attFiles == null ? 0 : attFiles.size());
        if (attFiles != null) {
            for (DynamicObject attFile : attFiles) {
                result.add(getAuthFieldByAttFileDyn(attFile));
            }
        }
        return result;
    }

    /** The permission fields of one file row. */
    public static Map<String, Object> getAuthFieldByAttFileDyn(DynamicObject attFile) {
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put(KEY_ATTFILEBOID, attFile.getLong("boid"));
        map.put(KEY_ATTFILE, attFile.getLong("id"));
        map.put(KEY_EMPLOYEE, attFile.getLong("employee.id"));
        map.put(KEY_ORG, attFile.getLong("org.id"));
        map.put(KEY_AFFILIATEADMINORG, attFile.getLong("affiliateadminorg.id"));
        return map;
    }
}
