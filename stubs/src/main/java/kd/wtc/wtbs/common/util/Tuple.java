/* Stand-in for the companion library's key/value pair (working replacement). */
package kd.wtc.wtbs.common.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A key/value pair. The no-argument constructor and the setters let JSON readers build it.
 */
public class Tuple<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private K key;

    private V value;

    public Tuple() {
    }

    public Tuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) o;
        return Objects.equals(key, other.key) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "Tuple{key=" + key + ", value=" + value + '}';
    }
}
