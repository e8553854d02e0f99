/* Stand-in for the companion library's application-parameter lookup (working replacement: an in-memory map). */
package kd.wtc.wtbs.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application parameters by application number and key. Values keep the type they were set with
 * (the attendance application uses a String for {@code archivepolicy} and Integers for
 * {@code maxsyntime} and {@code pushlapse}).
 */
public final class SystemParamQueryUtil {

    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    private SystemParamQueryUtil() {
    }

    /**
     * The parameter's value, or null when it is not set.
     */
    public static Object getValueByAppNumAndKey(String appNum, String key) {
        return VALUES.get(toKey(appNum, key));
    }

    /**
     * Sets a parameter (hook for a run or a test); a null value removes it.
     */
    public static void setValue(String appNum, String key, Object value) {
        if (value == null) {
            VALUES.remove(toKey(appNum, key));
        } else {
            VALUES.put(toKey(appNum, key), value);
        }
    }

    private static String toKey(String appNum, String key) {
        return appNum + '\u0000' + key;
    }
}
