/* Stand-in for the platform's logger factory (plain stand-in: loggers that write to stderr). */
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hands out loggers that print {@code time LEVEL [thread] Class - message} lines to stderr. The
 * lowest printed level comes from the system property {@code kd.log.level} (DEBUG, INFO, WARN,
 * ERROR; default INFO).
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz == null ? "root" : clazz.getSimpleName());
    }

    /** Fills each {@code {}} with the next argument, as SLF4J does; extra arguments are ignored. */
    static String format(String pattern, Object[] args) {
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 32);
        int from = 0;
        int argIndex = 0;
        while (argIndex < args.length) {
            int at = pattern.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            // Unlike SLF4J, a backslash before {} does not escape it here, and an array argument
            // is printed by String.valueOf rather than as its elements.
            sb.append(pattern, from, at).append(String.valueOf(args[argIndex++]));
            from = at + 2;
        }
        sb.append(pattern.substring(from));
        return sb.toString();
    }

    private static int placeholders(String pattern) {
        int count = 0;
        if (pattern != null) {
            for (int at = pattern.indexOf("{}"); at >= 0; at = pattern.indexOf("{}", at + 2)) {
                count++;
            }
        }
        return count;
    }

    private static final class StderrLog implements Log {

        private static final int DEBUG = 0;
        private static final int INFO = 1;
        private static final int WARN = 2;
        private static final int ERROR = 3;
        private static final String[] NAMES = {"DEBUG", "INFO", "WARN", "ERROR"};

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private static int threshold() {
            String level = System.getProperty("kd.log.level", "INFO").toUpperCase(Locale.ROOT);
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equals(level)) {
                    return i;
                }
            }
            return INFO;
        }

        private void log(int level, String pattern, Object[] args) {
            if (level < threshold()) {
                return;
            }
            Throwable thrown = null;
            Object[] fill = args;
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
                if (placeholders(pattern) < args.length) {
                    fill = new Object[args.length - 1];
                    System.arraycopy(args, 0, fill, 0, fill.length);
                }
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            PrintStream err = System.err;
            synchronized (err) {
                err.println(time + " " + NAMES[level] + " [" + Thread.currentThread().getName() + "] " + name
                        + " - " + format(pattern, fill));
                if (thrown != null) {
                    thrown.printStackTrace(err);
                }
            }
        }

        @Override
        public boolean isDebugEnabled() {
            return threshold() <= DEBUG;
        }

        @Override
        public void debug(String msg) {
            log(DEBUG, msg, null);
        }

        @Override
        public void debug(String format, Object... args) {
            log(DEBUG, format, args);
        }

        @Override
        public void info(String msg) {
            log(INFO, msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            log(INFO, format, args);
        }

        @Override
        public void warn(String msg, Throwable t) {
            log(WARN, msg, new Object[]{t});
        }

        @Override
        public void warn(String format, Object... args) {
            log(WARN, format, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            log(ERROR, msg, new Object[]{t});
        }

        @Override
        public void error(String format, Object... args) {
            log(ERROR, format, args);
        }
    }
}
