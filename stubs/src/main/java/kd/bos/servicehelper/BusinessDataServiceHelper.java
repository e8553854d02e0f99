/* Stand-in for the platform's business-data service (working replacement: loads rows from the in-memory entity store). */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Loads rows of an entity and creates new ones.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * Loaded objects (references navigable) of the matching rows, ordered (null: stored order),
     * page {@code pageIndex} of {@code pageSize} rows (pageSize &lt;= 0: all).
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
                                       String orderBy, int pageIndex, int pageSize) {
        int start = pageSize > 0 ? pageIndex * pageSize : 0;
        return EntityStore.load(entityName, filters, orderBy, start, pageSize).toArray(new DynamicObject[0]);
    }

    /** A new empty object of the entity, with the schema's defaults. */
    public static DynamicObject newDynamicObject(String entityName) {
        return EntityStore.fillDefaults(new DynamicObject(EntityStore.type(entityName)), EntityStore.type(entityName));
    }
}
