/* Stand-in for the platform's page cache (plain stand-in: an in-memory map per page). */
package kd.bos.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory page cache of one view; accepts null values.
 */
public class PageCache implements IPageCache {

    private final Map<String, String> values = Collections.synchronizedMap(new HashMap<>());

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }
}
