/* Stand-in for the platform's query service (working replacement: reads the in-memory entity store). */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Primary-key queries.
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /** The ids (Long) of the matching rows, ordered, at most {@code limit} (&lt;= 0: all). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int limit) {
        return EntityStore.queryIds(entityName, filters, orderBy, limit);
    }
}
