/* Stand-in for the platform's entity type (working replacement: name, reference fields, entries and defaults from the entity schema, and properties added at run time). */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The type of an entity's rows (or of an entry collection's rows). One instance is shared per
 * entity (see {@code EntityStore.type}), so a property added through {@link #getProperties()} is
 * seen by every row of the entity.
 */
public class DynamicObjectType {

    private final String name;
    private final String storeName;
    private final Map<String, String> refs;
    private final Map<String, DynamicObjectType> entries;
    private final Map<String, Object> defaults;
    private final List<DynamicProperty> properties = new CopyOnWriteArrayList<>();

    /** A type without schema: no references, entries or defaults. */
    public DynamicObjectType(String name) {
        this(name, name, null, null, null);
    }

    /**
     * @param storeName the entity whose rows this type reads and writes (differs for a view)
     * @param refs      reference field → target entity
     * @param entries   entry collection field → type of its rows
     * @param defaults  field defaults filled on insert
     */
    public DynamicObjectType(String name, String storeName, Map<String, String> refs,
                             Map<String, DynamicObjectType> entries, Map<String, Object> defaults) {
        this.name = name;
        this.storeName = storeName == null ? name : storeName;
        this.refs = refs == null ? Collections.emptyMap() : new LinkedHashMap<>(refs);
        this.entries = entries == null ? Collections.emptyMap() : new LinkedHashMap<>(entries);
        this.defaults = defaults == null ? Collections.emptyMap() : new LinkedHashMap<>(defaults);
    }

    public String getName() {
        return name;
    }

    /** The entity whose stored rows this type reads and writes (the base entity of a view). */
    public String getStoreName() {
        return storeName;
    }

    /** The properties a caller added at run time (empty at first). */
    public List<DynamicProperty> getProperties() {
        return properties;
    }

    public boolean hasProperty(String property) {
        for (DynamicProperty p : properties) {
            if (p.getName() != null && p.getName().equals(property)) {
                return true;
            }
        }
        return false;
    }

    /** The target entity of a reference field, or null if the field is no reference. */
    public String getRefEntity(String property) {
        return refs.get(property);
    }

    public Map<String, String> getRefs() {
        return Collections.unmodifiableMap(refs);
    }

    /** The row type of an entry collection field, or null if the field is no entry. */
    public DynamicObjectType getEntryType(String property) {
        return entries.get(property);
    }

    public Map<String, DynamicObjectType> getEntries() {
        return Collections.unmodifiableMap(entries);
    }

    public Map<String, Object> getDefaults() {
        return Collections.unmodifiableMap(defaults);
    }

    @Override
    public String toString() {
        return "DynamicObjectType[" + name + "]";
    }
}
