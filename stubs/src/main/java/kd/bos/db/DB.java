/* Stand-in for the platform's database access entry (working replacement: ids from the entity store's sequence). */
package kd.bos.db;

import kd.bos.orm.EntityStore;

/**
 * Id generation from the one sequence of the entity store.
 */
public final class DB {

    private DB() {
    }

    public static long genLongId(String entityName) {
        return EntityStore.nextId();
    }
}
