/* Stand-in for the task tracer's span (plain stand-in: records key/values and logs them on close). */
package kd.wtc.wtbs.business.task.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A timed step of a traced task. {@link #close()} declares no checked exception.
 */
public class Span implements AutoCloseable {

    private static final Log LOG = LogFactory.getLog(Span.class);

    private final String name;

    private final String context;

    private final long start = System.currentTimeMillis();

    private final Map<String, Object> infos = new LinkedHashMap<>();

    Span(String name, String context) {
        this.name = name;
        this.context = context;
    }

    /** Records a key/value pair on the span. */
    public Span info(String key, Object value) {
        synchronized (infos) {
            infos.put(key, value);
        }
        return this;
    }

    public Map<String, Object> getInfos() {
        synchronized (infos) {
            return new LinkedHashMap<>(infos);
        }
    }

    @Override
    public void close() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("span {} [{}] took {} ms {}", name, context, System.currentTimeMillis() - start, getInfos());
        }
    }
}
