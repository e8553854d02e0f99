/* Stand-in for the HR micro-service dispatcher (plain stand-in: the sign-card service accepts every card it is sent). */
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Calls a service of another HR application. Here that application is a stand-in that keeps the
 * arguments of every call; by default it accepts everything: the answer is an empty map (no
 * rejected records). A test may put its own answer in place with {@link #setAnswer}.
 */
public final class HRMServiceHelper {

    private static final List<Object[]> RECEIVED = new CopyOnWriteArrayList<>();

    private static volatile Function<Object[], Object> answer;

    private HRMServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        Object[] received = args == null ? new Object[0] : args;
        RECEIVED.add(received);
        Function<Object[], Object> custom = answer;
        return custom != null ? custom.apply(received) : new HashMap<Long, String>();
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
