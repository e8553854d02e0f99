/* Stand-in for the companion library's entity-row helpers (working replacement). */
package kd.wtc.wtbs.business.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers on entity rows.
 */
public final class WTCDynamicObjectUtils {

    private WTCDynamicObjectUtils() {
    }

    /** The id held by the base-data reference {@code prop} of the row (0 when empty, null for a null row). */
    public static Long getBaseDataId(DynamicObject row, String prop) {
        if (row == null) {
            return null;
        }
        Object value = row.get(prop);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return row.getLong(prop);
    }
}
