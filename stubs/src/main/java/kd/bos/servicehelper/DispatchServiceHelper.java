/* Stand-in for the platform's remote service dispatcher (plain stand-in: the services of other programs - payroll, sign cards - answer from what they receive). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Calls a service of another application. Here the other application is a stand-in that keeps the
 * arguments of every call and answers from them: {@code batchWithdrawAttBizData} withdraws every
 * file it is sent, {@code pushAttData} answers {@code {"success": true}}, {@code batchImportSignCards}
 * accepts every card (an empty map of rejected ids), anything else null. A test may put its own
 * answer in place with {@link #setAnswer}.
 */
public final class DispatchServiceHelper {

    private static final List<Object[]> RECEIVED = new CopyOnWriteArrayList<>();

    private static volatile Function<Object[], Object> answer;

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        Object[] received = args == null ? new Object[0] : args;
        RECEIVED.add(received);
        Function<Object[], Object> custom = answer;
        if (custom != null) {
            return custom.apply(received);
        }
        if ("batchWithdrawAttBizData".equals(methodName)) {
            return withdrawAll(received);
        }
        if ("pushAttData".equals(methodName)) {
            Map<String, Object> result = new HashMap<>(2);
            result.put("success", Boolean.TRUE);
            return result;
        }
        if ("batchImportSignCards".equals(methodName)) {
            return new HashMap<Long, String>();
        }
        return null;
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

    /**
     * {@code {"data": {"successfileids": <every boid of args[0]["attfile"]>, "errorinfo": []}}}.
     */
    private static Map<String, Object> withdrawAll(Object[] args) {
        List<Object> fileIds = new ArrayList<>();
        if (args.length > 0 && args[0] instanceof Map) {
            Object files = ((Map<?, ?>) args[0]).get("attfile");
            if (files instanceof Collection) {
                fileIds.addAll((Collection<?>) files);
            }
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("successfileids", fileIds);
        data.put("errorinfo", new ArrayList<>());
        Map<String, Object> result = new HashMap<>(2);
        result.put("data", data);
        return result;
    }
}
