/* Stand-in for the task-end extension hook (plain stand-in: keeps every call). */
package kd.wtc.wtbs.business.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Shared "task ended" hook. Each call is kept as {@code {taskId, category, extParams}} so a run or
 * a test can read it.
 */
public final class WTCTaskExtHelper {

    private static final Log LOG = LogFactory.getLog(WTCTaskExtHelper.class);

    private static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();

    private WTCTaskExtHelper() {
    }

    public static void afterTaskEnd(Long taskId, String taskCategory, Map<String, Object> extParams) {
        Map<String, Object> copy = extParams == null ? Collections.emptyMap() : new HashMap<>(extParams);
        CALLS.add(new Object[] {taskId, taskCategory, copy});
        LOG.info("WTCTaskExtHelper.afterTaskEnd taskId={}, category={}, extParams={}", taskId, taskCategory, copy);
    }

    /** Every call so far, oldest first, each {@code {taskId, category, extParams}} (stand-in hook). */
    public static List<Object[]> calls() {
        return Collections.unmodifiableList(new ArrayList<>(CALLS));
    }

    /** Forgets the calls (stand-in hook). */
    public static void reset() {
        CALLS.clear();
    }
}
