/* Stand-in for the companion library's bundled collection checks (working replacement). */
package kd.wtc.wtbs.common.util.third.util;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** Null or empty. */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
