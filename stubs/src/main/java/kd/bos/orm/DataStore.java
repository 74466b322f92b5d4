// Stand-in for the host platform: the in-memory store of records by table and id, with entity metadata.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * Records are kept as deep copies. An entity key is its own table unless {@code entities.properties}
 * maps it ({@code ifm_loanbill=cfm_loanbill}); a key with a dot ({@code ifm_accountfrozen.account=ifm_inneracct})
 * declares the entity a basedata property refers to, so that the property may be set by id, or, with a value in
 * double quotes, the default value of the property in a new object ({@link #newObject}).
 */
public final class DataStore {

    private static final Properties CONFIG = loadProperties("entities.properties");
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final int RESOLVE_DEPTH = 3;

    private DataStore() {
    }

    /** Every resource of that name on the classpath, merged. */
    public static Properties loadProperties(String resource) {
        Properties p = new Properties();
        try {
            Enumeration<URL> urls = DataStore.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    p.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    /** A stored value as a number: a reference gives its id, a missing value 0. */
    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    /** A stored value as a decimal: a reference gives its id, a missing value zero. */
    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static String table(String entity) {
        return CONFIG.getProperty(entity, entity);
    }

    public static synchronized MainEntityType type(String entity) {
        MainEntityType t = TYPES.get(entity);
        if (t == null) {
            t = new MainEntityType(entity);
            TYPES.put(entity, t);
            String prefix = entity + ".";
            for (String key : CONFIG.stringPropertyNames()) {
                if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) < 0
                        && fixedValue(CONFIG.getProperty(key)) == null) {
                    t.learn(key.substring(prefix.length()), CONFIG.getProperty(key));
                }
            }
        }
        return t;
    }

    /** A new object of the entity holding the default values of its properties. */
    public static DynamicObject newObject(String entity) {
        DynamicObject obj = new DynamicObject(type(entity));
        String prefix = entity + ".";
        for (String key : CONFIG.stringPropertyNames()) {
            String value = fixedValue(CONFIG.getProperty(key));
            if (value != null && key.startsWith(prefix) && key.indexOf('.', prefix.length()) < 0) {
                obj.set(key.substring(prefix.length()), value);
            }
        }
        return obj;
    }

    /** The text of a metadata value written in double quotes (a fixed value), else null. */
    public static String fixedValue(String value) {
        String v = value.trim();
        return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : null;
    }

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id.toString().trim()) || "0".equals(id.toString().trim());
    }

    /** A reference value for a basedata property set by id: the stored record, or a shell holding the id. */
    public static DynamicObject reference(String refEntity, Object id) {
        if (id instanceof DynamicObject) {
            return (DynamicObject) id;
        }
        if (isEmptyId(id)) {
            return null;
        }
        Object key = id instanceof Number ? Long.valueOf(((Number) id).longValue()) : Long.valueOf(id.toString().trim());
        DynamicObject found = load(refEntity, key);
        if (found != null) {
            return found;
        }
        DynamicObject shell = new DynamicObject(type(refEntity));
        shell.getValues().put("id", key);
        return shell;
    }

    private static synchronized LinkedHashMap<Object, DynamicObject> rows(String entity) {
        return tables.computeIfAbsent(table(entity), k -> new LinkedHashMap<>());
    }

    /** Stores a copy of the object: a new object (and every new entry row) gets an id; a stored one is merged. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        if (isEmptyId(obj.getValues().get("id"))) {
            obj.set("id", nextId());
        }
        assignRowIds(obj);
        Object id = key(obj.getPkValue());
        DynamicObject copy = copy(obj, obj.getDataEntityType(), new IdentityHashMap<>());
        LinkedHashMap<Object, DynamicObject> rows = rows(obj.getDataEntityType().getName());
        DynamicObject stored = rows.get(id);
        if (stored == null) {
            rows.put(id, copy);
        } else {
            stored.getValues().putAll(copy.getValues());
        }
        return obj;
    }

    private static void assignRowIds(DynamicObject obj) {
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (isEmptyId(row.getValues().get("id"))) {
                        row.getValues().put("id", nextId());
                    }
                    assignRowIds(row);
                }
            }
        }
    }

    private static Object key(Object id) {
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id;
    }

    public static synchronized boolean delete(String entity, Object id) {
        return rows(entity).remove(key(id)) != null;
    }

    /** The stored records themselves (not copies), for the host's queries. */
    public static synchronized List<DynamicObject> records(String entity) {
        return new ArrayList<>(rows(entity).values());
    }

    public static synchronized DynamicObject stored(String entity, Object id) {
        return id == null ? null : rows(entity).get(key(id));
    }

    /** A fresh copy of a stored record typed as {@code entity}, references re-read from the store; null when absent. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject stored = stored(entity, id);
        return stored == null ? null : fresh(stored, type(entity), RESOLVE_DEPTH);
    }

    public static synchronized DynamicObject fresh(DynamicObject stored, DynamicObjectType asType, int depth) {
        DynamicObject copy = new DynamicObject(asType);
        for (Map.Entry<String, Object> e : stored.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectType rowType = asType.getEntryType(e.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, copy);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = fresh(row, rowType, depth);
                    r.setParent(copy);
                    rows.add(r);
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                String refName = ref.getDataEntityType().getName();
                asType.learn(e.getKey(), refName);
                DynamicObject current = depth > 0 ? stored(refName, ref.getValues().get("id")) : null;
                v = current != null ? fresh(current, type(refName), depth - 1)
                        : fresh(ref, ref.getDataEntityType(), 0);
            } else if (!asType.isEntry(e.getKey())) {
                asType.learn(e.getKey(), null);
            }
            copy.getValues().put(e.getKey(), v);
        }
        return copy;
    }

    /** A deep copy keeping the object's own types. */
    public static DynamicObject copy(DynamicObject src) {
        return copy(src, src.getDataEntityType(), new IdentityHashMap<>());
    }

    private static DynamicObject copy(DynamicObject src, DynamicObjectType asType, IdentityHashMap<Object, Object> seen) {
        Object done = seen.get(src);
        if (done != null) {
            return (DynamicObject) done;
        }
        DynamicObject copy = new DynamicObject(asType);
        seen.put(src, copy);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(from.getDynamicObjectType(), copy);
                for (DynamicObject row : from) {
                    rows.add(copy(row, row.getDataEntityType(), seen));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = copy((DynamicObject) v, ((DynamicObject) v).getDataEntityType(), seen);
            }
            copy.getValues().put(e.getKey(), v);
        }
        copy.setParent(src.getParent());
        return copy;
    }

    /** A copy of every table, to undo an operation's changes with {@link #restore}. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> snap = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> t : tables.entrySet()) {
            LinkedHashMap<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> r : t.getValue().entrySet()) {
                rows.put(r.getKey(), copy(r.getValue()));
            }
            snap.put(t.getKey(), rows);
        }
        return snap;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot;
    }

    /** Empties the store (a new host session). */
    public static synchronized void clear() {
        tables = new HashMap<>();
    }
}
