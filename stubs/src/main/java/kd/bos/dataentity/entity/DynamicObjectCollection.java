/* Stand-in for the platform's entry collection (working replacement: a list of entry rows). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The rows of an entry collection (or any list of rows).
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;

    /**
     * @param type   the type of the rows
     * @param parent the owning row (not kept by the stand-in)
     */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    /** The row type, or null if the collection was created without one. */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
