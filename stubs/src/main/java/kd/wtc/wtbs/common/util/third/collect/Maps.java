/* Stand-in for the companion library's bundled map helpers (working replacement: mutable results). */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.HashMap;

public final class Maps {

    private Maps() {
    }

    /** A mutable, empty map sized for the expected number of entries. */
    public static <K, V> HashMap<K, V> newHashMapWithExpectedSize(int expectedSize) {
        return new HashMap<>(Sets.capacity(expectedSize));
    }
}
