/* Stand-in for the platform's JSON serialization utilities (working replacement on fastjson). */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of objects and back. Parsed maps and lists hold integral numbers as Long (they are
 * used as ids); null or blank text parses to null.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        if (type == Object.class || Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) {
            Object value = longs(JSON.parse(json));
            if (type.isInstance(value)) {
                return type.cast(value);
            }
        }
        return JSON.parseObject(json, type);
    }

    private static Object longs(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(k, longs(x)));
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) v).forEach(x -> list.add(longs(x)));
            return list;
        }
        return v;
    }
}
