/* Stand-in for the platform's distributed session-less cache (plain stand-in: an in-memory map shared by all instances). */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * String cache shared across requests and threads. Every instance reads and writes the same
 * in-memory store, like the one distributed cache behind the platform's instances.
 */
public class DistributeSessionlessCache {

    private static final Map<String, String> STORE = new ConcurrentHashMap<>();

    public DistributeSessionlessCache() {
        // all instances share STORE
    }

    /** The value under the key, or null when none is stored. */
    public String get(String key) {
        return key == null ? null : STORE.get(key);
    }

    /** Replaces the whole value under the key; a null value removes the key. */
    public void put(String key, String value) {
        if (value == null) {
            STORE.remove(key);
        } else {
            STORE.put(key, value);
        }
    }

    public void remove(String key) {
        if (key != null) {
            STORE.remove(key);
        }
    }
}
