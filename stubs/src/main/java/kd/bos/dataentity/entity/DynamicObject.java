/* Stand-in for the platform's entity row (working replacement: values by property name, references held as ids and followed through the entity schema). */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;

/**
 * One row of an entity. A reference property holds the referenced row's id (a Long); a dotted
 * path ({@code attfile.adminorg.name}) is followed through the schema, reading the entity store
 * live, and {@code ref.id} gives the held id even when the target row is missing. An entry
 * property holds a {@link DynamicObjectCollection}. A value stored under a dotted key (the flat
 * rows of raw queries) is read as such.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The value of a property or dotted path; a reference gives the held id. */
    public Object get(String name) {
        if (name == null) {
            return null;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object v = values.get(head);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get(rest);
        }
        if (v == null || v instanceof DynamicObjectCollection) {
            return null;
        }
        if ("id".equals(rest)) {
            Long id = EntityStore.toLong(v);
            return id != null ? id : v;
        }
        String target = type.getRefEntity(head);
        return target == null ? null : EntityStore.readPath(target, v, rest);
    }

    /**
     * Sets a value. A DynamicObject set into a reference property stores its id, and numeric
     * values of references and of "id" are stored as Long.
     */
    public void set(String name, Object value) {
        boolean ref = type.getRefEntity(name) != null;
        if (ref || "id".equals(name)) {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).get("id");
            }
            Long id = (value instanceof Number || value instanceof String) ? EntityStore.toLong(value) : null;
            if (id != null) {
                value = id;
            }
        }
        values.put(name, value);
    }

    /** True for a carried property and for a property added to the type at run time. */
    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.hasProperty(name);
    }

    /** The carried values (read-only view; stand-in helper for the entity store). */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public String getString(String name) {
        return EntityStore.toText(get(name));
    }

    /** The value as long; 0 for null or an empty reference. */
    public long getLong(String name) {
        Long v = EntityStore.toLong(get(name));
        return v == null ? 0L : v;
    }

    /** The value as int; 0 for null. */
    public int getInt(String name) {
        Long v = EntityStore.toLong(get(name));
        return v == null ? 0 : v.intValue();
    }

    public Date getDate(String name) {
        return EntityStore.toDate(get(name));
    }

    /** The value as BigDecimal (numeric text is parsed); null for null. */
    public BigDecimal getBigDecimal(String name) {
        return EntityStore.toBigDecimal(get(name));
    }

    /** The value as boolean; false for null. */
    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(EntityStore.toBoolean(get(name)));
    }

    /** The referenced row as a detached copy, or null when the reference is empty or its row missing. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject || v == null) {
            return (DynamicObject) v;
        }
        int dot = name.lastIndexOf('.');
        String target;
        if (dot < 0) {
            target = type.getRefEntity(name);
        } else {
            DynamicObject owner = getDynamicObject(name.substring(0, dot));
            target = owner == null ? null : owner.getDataEntityType().getRefEntity(name.substring(dot + 1));
        }
        Long id = EntityStore.toLong(v);
        return target == null || id == null || id == 0L ? null : EntityStore.loadOne(target, id);
    }

    /**
     * The entry collection of a property; an absent entry declared by the type is created empty
     * (and carried from then on); null for anything else.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType entryType = type.getEntryType(name);
        if (v == null && entryType != null) {
            DynamicObjectCollection coll = new DynamicObjectCollection(entryType, this);
            values.put(name, coll);
            return coll;
        }
        return null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
