/* Stand-in internal class of the platform's persistence layer (working replacement: the in-memory entity store behind the query and save helpers). */
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory entity store: rows per entity keyed by id for the life of the JVM, an id sequence,
 * the entity schema (resource {@code entity-schema.json}) and the query engine the service
 * helpers use. All access is serialised on one lock; stored rows are never changed in place
 * (a write stores a new copy), and callers always get detached copies.
 */
public final class EntityStore {

    private static final String SCHEMA_RESOURCE = "entity-schema.json";
    private static final Object LOCK = new Object();
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> ROWS = new HashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern DATE_TEXT = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");
    private static final Pattern ALIAS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");
    private static Map<String, Object> schema;

    private EntityStore() {
    }

    // ------------------------------------------------------------------ store, ids, JSON

    /** Drops all rows; the id sequence keeps going. */
    public static void clear() {
        synchronized (LOCK) {
            ROWS.clear();
        }
    }

    /** The next id of the one sequence behind DB, ORM and IDService. */
    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /**
     * Saves the rows of {@code {"entity": [ {row}, ... ]}}: integral numbers become Long, decimals
     * BigDecimal, {@code yyyy-MM-dd[ HH:mm:ss]} strings Date, an array of objects an entry
     * collection, and an object in a reference field a row of the target entity.
     */
    public static void loadJson(String json) {
        Map<?, ?> root = JSON.parseObject(json);
        synchronized (LOCK) {
            for (Map.Entry<?, ?> e : root.entrySet()) {
                String entity = String.valueOf(e.getKey());
                Object rows = e.getValue();
                for (Object row : rows instanceof List ? (List<?>) rows : Collections.singletonList(rows)) {
                    if (row instanceof Map) {
                        save(entity, new DynamicObject[]{fromJsonRow(type(entity), (Map<?, ?>) row)});
                    }
                }
            }
        }
    }

    private static DynamicObject fromJsonRow(DynamicObjectType type, Map<?, ?> map) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = String.valueOf(e.getKey());
            row.set(key, fromJson(e.getValue(), type, key));
        }
        return row;
    }

    private static Object fromJson(Object v, DynamicObjectType owner, String key) {
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigInteger) {
            return ((BigInteger) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && DATE_TEXT.matcher((String) v).matches()) {
            return toDate(v);
        }
        if (v instanceof Map) {
            String target = owner == null ? null : owner.getRefEntity(key);
            DynamicObjectType t = target != null ? type(target) : new DynamicObjectType(key);
            DynamicObject row = fromJsonRow(t, (Map<?, ?>) v);
            if (target == null) {
                return row;
            }
            save(target, new DynamicObject[]{row});
            return row.get("id");
        }
        if (v instanceof List) {
            List<?> list = (List<?>) v;
            DynamicObjectType entryType = owner == null ? null : owner.getEntryType(key);
            if (entryType != null || (!list.isEmpty() && list.stream().allMatch(x -> x instanceof Map))) {
                DynamicObjectType t = entryType != null ? entryType : new DynamicObjectType(key);
                DynamicObjectCollection coll = new DynamicObjectCollection(t, null);
                list.forEach(x -> coll.add(fromJsonRow(t, (Map<?, ?>) x)));
                return coll;
            }
            List<Object> out = new ArrayList<>();
            list.forEach(x -> out.add(fromJson(x, null, null)));
            return out;
        }
        return v;
    }

    // ------------------------------------------------------------------ schema and types

    /** The shared type of an entity, built from the schema (a view reads its base's fields too). */
    public static DynamicObjectType type(String entity) {
        synchronized (TYPES) {
            DynamicObjectType t = TYPES.get(entity);
            if (t == null) {
                t = buildType(entity, def(schema(), entity));
                TYPES.put(entity, t);
            }
            return t;
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicObjectType buildType(String name, Map<String, Object> def) {
        Map<String, String> refs = new LinkedHashMap<>();
        Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
        Map<String, Object> defaults = new LinkedHashMap<>();
        String store = name;
        Object viewOf = def.get("viewOf");
        if (viewOf != null) {
            DynamicObjectType base = type(viewOf.toString());
            store = base.getStoreName();
            refs.putAll(base.getRefs());
            entries.putAll(base.getEntries());
            defaults.putAll(base.getDefaults());
        }
        def(def, "refs").forEach((k, v) -> refs.put(k, String.valueOf(v)));
        def(def, "entries").forEach((k, v) -> entries.put(k,
                buildType(name + "." + k, v instanceof Map ? (Map<String, Object>) v : Collections.emptyMap())));
        def(def, "defaults").forEach((k, v) -> defaults.put(k, fromJson(v, null, null)));
        return new DynamicObjectType(name, store, refs, entries, defaults);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> def(Map<String, Object> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v instanceof Map ? (Map<String, Object>) v : Collections.emptyMap();
    }

    private static Map<String, Object> schema() {
        if (schema == null) {
            Map<String, Object> entities = Collections.emptyMap();
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream in = cl == null ? null : cl.getResourceAsStream(SCHEMA_RESOURCE);
            if (in == null) {
                in = EntityStore.class.getClassLoader().getResourceAsStream(SCHEMA_RESOURCE);
            }
            if (in != null) {
                try (InputStream s = in) {
                    entities = def(JSON.parseObject(new String(s.readAllBytes(), StandardCharsets.UTF_8)), "entities");
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + SCHEMA_RESOURCE, e);
                }
            }
            schema = entities;
        }
        return schema;
    }

    // ------------------------------------------------------------------ writes

    private static Map<Long, DynamicObject> rows(String entity) {
        return ROWS.computeIfAbsent(type(entity).getStoreName(), k -> new LinkedHashMap<>());
    }

    /** Inserts or replaces each object by id; an object without id gets one (set on it too). */
    public static DynamicObject[] save(String entity, DynamicObject[] objects) {
        DynamicObjectType type = type(entity);
        DynamicObjectType storeType = type(type.getStoreName());
        synchronized (LOCK) {
            Map<Long, DynamicObject> rows = rows(entity);
            for (DynamicObject o : objects == null ? new DynamicObject[0] : objects) {
                if (o == null) {
                    continue;
                }
                Long id = toLong(o.get("id"));
                if (id == null || id == 0L) {
                    id = nextId();
                } else {
                    SEQUENCE.accumulateAndGet(id, Math::max);
                }
                o.set("id", id);
                assignEntryIds(o);
                DynamicObject row = copy(o, storeType, null);
                if (!rows.containsKey(id)) {
                    fillDefaults(row, type);
                }
                rows.put(id, row);
            }
        }
        return objects;
    }

    private static void assignEntryIds(DynamicObject o) {
        for (Object v : o.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    if (toLong(entry.get("id")) == null) {
                        entry.set("id", nextId());
                    }
                    assignEntryIds(entry);
                }
            }
        }
    }

    /** Fills the type's defaults into the properties the object does not carry. */
    public static DynamicObject fillDefaults(DynamicObject o, DynamicObjectType type) {
        type.getDefaults().forEach((k, v) -> {
            if (!o.getValues().containsKey(k)) {
                o.set(k, copyValue(v, null, o));
            }
        });
        return o;
    }

    /** Writes the properties each object carries onto its stored row; unknown ids are skipped. */
    public static void update(String entity, DynamicObject[] objects) {
        DynamicObjectType storeType = type(type(entity).getStoreName());
        synchronized (LOCK) {
            Map<Long, DynamicObject> rows = rows(entity);
            for (DynamicObject o : objects == null ? new DynamicObject[0] : objects) {
                Long id = o == null ? null : toLong(o.get("id"));
                DynamicObject stored = id == null ? null : rows.get(id);
                if (stored == null) {
                    continue;
                }
                assignEntryIds(o);
                DynamicObject row = copy(stored, storeType, null);
                o.getValues().forEach((k, v) -> {
                    if (!"id".equals(k) && k.indexOf('.') < 0) {
                        row.set(k, copyValue(v, storeType.getEntryType(k), row));
                    }
                });
                rows.put(id, row);
            }
        }
    }

    /** Deletes rows by primary key; returns the number removed. */
    public static int delete(String entity, Collection<?> pks) {
        int n = 0;
        synchronized (LOCK) {
            Map<Long, DynamicObject> rows = rows(entity);
            for (Object pk : pks) {
                Long id = toLong(pk);
                if (id != null && rows.remove(id) != null) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Deletes the rows matching all filters; returns the number removed. */
    public static int deleteByFilter(String entity, QFilter[] filters) {
        synchronized (LOCK) {
            List<Object> ids = new ArrayList<>();
            find(entity, filters, null).forEach(r -> ids.add(r.get("id")));
            return delete(entity, ids);
        }
    }

    // ------------------------------------------------------------------ reads

    /** Reads a property or dotted path of a stored row (null if the row is missing). */
    public static Object readPath(String entity, Object id, String path) {
        synchronized (LOCK) {
            DynamicObject row = rows(entity).get(toLong(id));
            return row == null ? null : row.get(path);
        }
    }

    /** A detached full copy of one row, or null. */
    public static DynamicObject loadOne(String entity, Object id) {
        Long key = toLong(id);
        if (key == null) {
            return null;
        }
        synchronized (LOCK) {
            DynamicObject row = rows(entity).get(key);
            return row == null ? null : copy(row, type(entity), null);
        }
    }

    /** Detached full copies of the rows with these keys, in key order (missing keys skipped). */
    public static List<DynamicObject> loadByIds(String entity, Object[] pks) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject row = loadOne(entity, pk);
            if (row != null) {
                out.add(row);
            }
        }
        return out;
    }

    /** Detached full copies of the matching rows, ordered and paged (limit &lt;= 0: no limit). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        synchronized (LOCK) {
            List<DynamicObject> out = new ArrayList<>();
            page(find(entity, filters, orderBy), start, limit).forEach(r -> out.add(copy(r, type(entity), null)));
            return out;
        }
    }

    /**
     * Rows carrying the root properties of the select items plus id; dotted items stay readable
     * through the references they carry.
     */
    public static List<DynamicObject> query(String entity, String select, QFilter[] filters, String orderBy, int limit) {
        List<String[]> items = parseSelect(select);
        Set<String> roots = null;
        if (!items.isEmpty()) {
            roots = new LinkedHashSet<>();
            roots.add("id");
            for (String[] item : items) {
                int dot = item[0].indexOf('.');
                roots.add(dot < 0 ? item[0] : item[0].substring(0, dot));
            }
        }
        synchronized (LOCK) {
            List<DynamicObject> out = new ArrayList<>();
            for (DynamicObject r : page(find(entity, filters, orderBy), 0, limit)) {
                out.add(copy(r, type(entity), roots));
            }
            return out;
        }
    }

    /** Flat rows: one value per select item (alias or item as key), references as raw ids, plus id. */
    public static List<DynamicObject> queryRaw(String entity, String select, QFilter[] filters, String orderBy, int limit) {
        List<String[]> items = parseSelect(select);
        synchronized (LOCK) {
            List<DynamicObject> out = new ArrayList<>();
            for (DynamicObject r : page(find(entity, filters, orderBy), 0, limit)) {
                DynamicObject flat = new DynamicObject(type(entity));
                flat.set("id", r.get("id"));
                for (String[] item : items) {
                    flat.set(item[1], plain(r.get(item[0]), flat));
                }
                out.add(flat);
            }
            return out;
        }
    }

    /** A DataSet whose columns are the select items' aliases or names. */
    public static DataSet queryDataSet(String entity, String select, QFilter[] filters, String orderBy, int limit) {
        List<String[]> items = parseSelect(select);
        List<String> names = new ArrayList<>();
        items.forEach(i -> names.add(i[1]));
        RowMeta meta = new RowMeta(names.toArray(new String[0]));
        List<Row> rows = new ArrayList<>();
        synchronized (LOCK) {
            for (DynamicObject r : page(find(entity, filters, orderBy), 0, limit)) {
                Object[] values = new Object[items.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = plain(r.get(items.get(i)[0]), null);
                }
                rows.add(new Row(meta, values));
            }
        }
        return new DataSet(meta, rows);
    }

    /** The ids of the matching rows, ordered and limited. */
    public static List<Object> queryIds(String entity, QFilter[] filters, String orderBy, int limit) {
        synchronized (LOCK) {
            List<Object> out = new ArrayList<>();
            page(find(entity, filters, orderBy), 0, limit).forEach(r -> out.add(r.get("id")));
            return out;
        }
    }

    /** True if the row satisfies every (non-null) filter. */
    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : rows(entity).values()) {
            if (matches(row, filters)) {
                out.add(row);
            }
        }
        Comparator<DynamicObject> order = orderComparator(orderBy);
        if (order != null) {
            out.sort(order);
        }
        return out;
    }

    private static List<DynamicObject> page(List<DynamicObject> rows, int start, int limit) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit > 0 ? (int) Math.min((long) from + limit, rows.size()) : rows.size();
        return rows.subList(from, to);
    }

    /** Order by "a desc, b.c asc, d" (default ascending); null or blank: stored order. */
    private static Comparator<DynamicObject> orderComparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String key : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] parts = key.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String path = parts[0];
            Comparator<DynamicObject> c = (a, b) -> compare(a.get(path), b.get(path));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    /** Select items as {path, output name}: "a, b.c as d" gives {a, a}, {b.c, d}. */
    private static List<String[]> parseSelect(String select) {
        List<String[]> items = new ArrayList<>();
        for (String raw : select == null ? new String[0] : select.split(",")) {
            String item = raw.trim();
            if (item.isEmpty()) {
                continue;
            }
            Matcher m = ALIAS.matcher(item);
            items.add(m.matches() ? new String[]{m.group(1).trim(), m.group(2)} : new String[]{item, item});
        }
        return items;
    }

    // ------------------------------------------------------------------ copies

    /** A detached copy as {@code type}, carrying only {@code keys} (null: all). */
    private static DynamicObject copy(DynamicObject src, DynamicObjectType type, Collection<String> keys) {
        DynamicObject c = new DynamicObject(type);
        src.getValues().forEach((k, v) -> {
            if (keys == null || keys.contains(k)) {
                c.set(k, copyValue(v, type.getEntryType(k), c));
            }
        });
        return c;
    }

    private static Object copyValue(Object v, DynamicObjectType entryType, DynamicObject parent) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectType t = entryType != null ? entryType : src.getDynamicObjectType();
            DynamicObjectCollection coll = new DynamicObjectCollection(t, parent);
            src.forEach(r -> coll.add(copy(r, t != null ? t : r.getDataEntityType(), null)));
            return coll;
        }
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v, ((DynamicObject) v).getDataEntityType(), null);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof List) {
            return new ArrayList<>((List<?>) v);
        }
        return v;
    }

    private static Object plain(Object v, DynamicObject parent) {
        return v instanceof DynamicObject ? ((DynamicObject) v).get("id") : copyValue(v, null, parent);
    }

    // ------------------------------------------------------------------ values

    /** A number, numeric text, Date (its time) or row (its id) as Long; null otherwise. */
    public static Long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).get("id"));
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        BigDecimal d = v instanceof String || v instanceof Character ? toBigDecimal(v) : null;
        return d == null ? null : d.longValue();
    }

    /** A number or numeric text as BigDecimal; null for null and anything else. */
    public static BigDecimal toBigDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof String || v instanceof Character) {
            String s = v.toString().trim();
            try {
                return s.isEmpty() ? null : new BigDecimal(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** A Date, text {@code yyyy-MM-dd[ HH:mm[:ss]]} or epoch millis as Date; null otherwise. */
    public static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return toDate(((LocalDate) v).atStartOfDay());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            try {
                if (s.length() == 10) {
                    return toDate(LocalDate.parse(s));
                }
                if (s.length() == 16) {
                    s = s + ":00";
                }
                return toDate(LocalDateTime.parse(s.replace('T', ' '), DATE_TIME));
            } catch (DateTimeParseException e) {
                return null;
            }
        }
        return null;
    }

    /** Text of a value: Dates as {@code yyyy-MM-dd HH:mm:ss}, decimals plain, rows as their id. */
    public static String toText(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return DATE_TIME.format(((Date) v).toInstant().atZone(ZoneId.systemDefault()));
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return toText(((DynamicObject) v).get("id"));
        }
        return v.toString();
    }

    /** Boolean, "true"/"1" text or a non-zero number as Boolean; null for null. */
    public static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /**
     * Compares two values (null first): numbers by value whatever their boxed type, Dates by time
     * (text is parsed against a Date), rows by id, and values of different kinds by their text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).get("id") : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).get("id") : b;
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return toText(a).compareTo(toText(b));
    }
}
