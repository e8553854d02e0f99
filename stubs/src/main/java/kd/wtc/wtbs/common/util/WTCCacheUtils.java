/* Stand-in for the companion library's cache access (working replacement: one shared in-memory cache). */
package kd.wtc.wtbs.common.util;

import kd.bos.cache.DistributeSessionlessCache;

public final class WTCCacheUtils {

    private static final DistributeSessionlessCache CACHE = new DistributeSessionlessCache();

    private WTCCacheUtils() {
    }

    /** The one shared cache. */
    public static DistributeSessionlessCache getCache() {
        return CACHE;
    }

    /** The cache key of a module's key: {@code module + "_" + key}. */
    public static String getKey(String module, String key) {
        return module + "_" + key;
    }
}
