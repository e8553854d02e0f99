/* Stand-in for the platform's entity property metadata (working replacement: a named property of an entity type). */
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * A named property of a {@link DynamicObjectType}.
 */
public class DynamicProperty {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
