/* Stand-in for the task tracer (plain stand-in: a thread-bound trace context that only logs). */
package kd.wtc.wtbs.business.task.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Trace context of a running task, bound to the current thread between {@link #makeTracer} and
 * {@link #close()}. Spans can be opened without a tracer too.
 */
public class TaskTracer implements AutoCloseable {

    private static final Log LOG = LogFactory.getLog(TaskTracer.class);

    private static final ThreadLocal<TaskTracer> CURRENT = new ThreadLocal<>();

    private final TaskDesc desc;

    private final TaskTracer previous;

    private TaskTracer(TaskDesc desc, TaskTracer previous) {
        this.desc = desc;
        this.previous = previous;
    }

    /** Opens a tracer for the task on the current thread. */
    public static TaskTracer makeTracer(TaskDesc desc) {
        TaskTracer tracer = new TaskTracer(desc, CURRENT.get());
        CURRENT.set(tracer);
        if (LOG.isDebugEnabled()) {
            LOG.debug("trace start {}", desc);
        }
        return tracer;
    }

    /** The root span of the current trace. */
    public static Span newRootSpan() {
        return newSpan("root");
    }

    /** A new span in the current trace (or a free one when no tracer is open). */
    public static Span newSpan(String name) {
        TaskTracer tracer = CURRENT.get();
        return new Span(name, tracer == null ? "-" : String.valueOf(tracer.desc));
    }

    @Override
    public void close() {
        if (CURRENT.get() == this) {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("trace end {}", desc);
        }
    }
}
