/* Stand-in for the platform's query filter (working replacement: evaluated against the entity store's rows). */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/**
 * A condition {@code property op value} on a property or dotted path, with ops {@code =, !=, in,
 * not in, <, <=, >, >=}. {@link #and}/{@link #or} append
 * the argument to the receiver as a parenthesised sub-expression (evaluated left to right) and
 * return the receiver. A property that is a number literal compares that literal, so
 * {@code new QFilter("1", "=", 1)} matches every row.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    /** ANDs {@code filter} (as a sub-expression) onto this filter; returns this filter. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"AND", filter});
        }
        return this;
    }

    /** ORs {@code filter} (as a sub-expression) onto this filter; returns this filter. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"OR", filter});
        }
        return this;
    }

    /** A one-element array holding this (possibly compound) filter. */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Evaluates the filter against a row (stand-in helper of the entity store). */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "AND".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        Object left = property != null && NUMBER.matcher(property).matches()
                ? new java.math.BigDecimal(property) : (row == null ? null : row.get(property));
        switch (cp) {
            case "=":
                return EntityStore.compare(left, value) == 0;
            case "!=":
                return EntityStore.compare(left, value) != 0;
            case "in":
                return in(left);
            case "not in":
                return left == null || !in(left);
            case "<":
                return left != null && value != null && EntityStore.compare(left, value) < 0;
            case "<=":
                return left != null && value != null && EntityStore.compare(left, value) <= 0;
            case ">":
                return left != null && value != null && EntityStore.compare(left, value) > 0;
            case ">=":
                return left != null && value != null && EntityStore.compare(left, value) >= 0;
            default:
                throw new IllegalArgumentException("unsupported QFilter operator: " + cp);
        }
    }

    private boolean in(Object left) {
        for (Object v : values()) {
            if (EntityStore.compare(left, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ')
                .append(value instanceof String ? "'" + value + "'" : valueText());
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }

    private String valueText() {
        return value instanceof Collection || (value != null && value.getClass().isArray())
                ? values().toString() : EntityStore.toText(value);
    }
}
