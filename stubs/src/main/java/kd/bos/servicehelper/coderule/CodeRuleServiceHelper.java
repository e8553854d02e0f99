/* Stand-in for the platform's code-rule service (working replacement: one number sequence per entity). */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Numbers for new rows of an entity.
 */
public final class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /**
     * The next number of the entity's own sequence as text ("1", "2", ...), skipping numbers
     * already held by the entity's rows in "number" or "version".
     */
    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        AtomicLong seq = SEQUENCES.computeIfAbsent(entityName, k -> new AtomicLong());
        while (true) {
            String candidate = String.valueOf(seq.incrementAndGet());
            QFilter used = new QFilter("number", "=", candidate).or(new QFilter("version", "=", candidate));
            if (EntityStore.queryIds(entityName, used.toArray(), null, 1).isEmpty()) {
                return candidate;
            }
        }
    }
}
