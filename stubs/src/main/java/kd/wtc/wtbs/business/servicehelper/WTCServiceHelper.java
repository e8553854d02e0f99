/* Stand-in for the companion library's remote-service caller (plain stand-in: the payroll push service keeps what it receives and accepts it). */
package kd.wtc.wtbs.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Calls a service of another application. Here that application is a stand-in that keeps the
 * arguments of every call and answers {@code {"success": true}}. A test may put its own answer in
 * place with {@link #setAnswer}.
 */
public final class WTCServiceHelper {

    private static final List<Object[]> RECEIVED = new CopyOnWriteArrayList<>();

    private static volatile Function<Object[], Object> answer;

    private WTCServiceHelper() {
    }

    /** Keeps {@code args} and answers with the set answer, by default {@code {"success": true}}. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        Object[] received = args == null ? new Object[0] : args;
        RECEIVED.add(received);
        Function<Object[], Object> custom = answer;
        if (custom != null) {
            return custom.apply(received);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        return result;
    }

    /** The arguments of every call so far, oldest first. */
    public static List<Object[]> received() {
        return RECEIVED;
    }

    /** Replaces the default answer; null restores it. */
    public static void setAnswer(Function<Object[], Object> newAnswer) {
        answer = newAnswer;
    }

    /** Forgets the received calls and restores the default answer. */
    public static void reset() {
        RECEIVED.clear();
        answer = null;
    }
}
