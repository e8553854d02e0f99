/* Stand-in for the task framework's task-report support (working replacement: formats elapsed times). */
package kd.wtc.wtbs.business.calreport;

/**
 * Display helpers of task reports.
 */
public final class TaskFormSupport {

    private static final TaskFormSupport INSTANCE = new TaskFormSupport();

    private TaskFormSupport() {
    }

    public static TaskFormSupport getInstance() {
        return INSTANCE;
    }

    /**
     * Elapsed milliseconds as text: {@code "2小时3分4秒"}, {@code "3分4秒"} or {@code "4秒"}; a
     * positive time under one second gives {@code "1秒"}, zero or less {@code "0秒"}.
     */
    public String getTimeCostStr(long millis) {
        if (millis <= 0) {
            return "0秒";
        }
        long totalSeconds = Math.max(1L, millis / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append("小时");
        }
        if (hours > 0 || minutes > 0) {
            text.append(minutes).append("分");
        }
        return text.append(seconds).append("秒").toString();
    }
}
