/* Stand-in for the platform's id service (working replacement: ids from the entity store's sequence). */
package kd.bos.id;

import kd.bos.orm.EntityStore;

/**
 * Unique ids from the one sequence of the entity store.
 */
public class IDService {

    private static final IDService INSTANCE = new IDService();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return EntityStore.nextId();
    }
}
