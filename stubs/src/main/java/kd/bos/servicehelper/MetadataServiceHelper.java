/* Stand-in for the platform's metadata service (working replacement: entity types from the entity schema). */
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;

/**
 * Entity types.
 */
public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    /** The shared type of an entity. */
    public static DynamicObjectType getDataEntityType(String entityName) {
        return EntityStore.type(entityName);
    }
}
