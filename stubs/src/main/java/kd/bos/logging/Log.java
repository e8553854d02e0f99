/* Stand-in for the platform's logger interface (plain stand-in: SLF4J-style messages written to stderr). */
package kd.bos.logging;

/**
 * Logger with SLF4J-style {@code {}} placeholders. A trailing Throwable argument is printed with
 * its stack trace.
 */
public interface Log {

    boolean isDebugEnabled();

    void debug(String msg);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg, Throwable t);

    void warn(String format, Object... args);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
