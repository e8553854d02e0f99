/* Stand-in for the platform's ORM entry point (working replacement: ids from the entity store's sequence). */
package kd.bos.orm;

/**
 * Draws ids from the one sequence of {@link EntityStore}.
 */
public class ORM {

    private static final ORM INSTANCE = new ORM();

    public static ORM create() {
        return INSTANCE;
    }

    /** {@code count} new unique ids. */
    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = EntityStore.nextId();
        }
        return ids;
    }
}
