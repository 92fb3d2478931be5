// Stand-in for the host platform: the in-memory database, entity key -> id -> stored copy, ids from one sequence.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, String> SHARED_TABLES = new LinkedHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    /** Empties the store (for tests). */
    public static synchronized void reset() {
        TABLES.clear();
    }

    /** The next id of the sequence (the conversion gives its targets ids before they are saved). */
    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Assigns ids to the object and its new rows, then stores a copy. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(obj.getPkValue(), copy(obj));
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = stored(entity, pk);
        return stored == null ? null : copy(stored);
    }

    /** The stored object itself (read only), or null. */
    public static synchronized DynamicObject stored(String entity, Object pk) {
        Object id = toId(pk);
        return id == null ? null : table(entity).get(id);
    }

    /** The stored objects of an entity (read only). */
    public static synchronized List<DynamicObject> storedAll(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized boolean remove(String entity, Object pk) {
        return table(entity).remove(toId(pk)) != null;
    }

    /** A pk as stored: Long for numbers and numeric text, null for null or blank. */
    public static Object toId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? null : text.matches("-?\\d+") ? Long.valueOf(text) : text;
        }
        return value;
    }

    /** Keeps an entity in another entity's table, as two forms over one table (for the host's part). */
    public static synchronized void shareTable(String entity, String tableEntity) {
        SHARED_TABLES.put(entity.toLowerCase(), tableEntity.toLowerCase());
    }

    private static Map<Object, DynamicObject> table(String entity) {
        String key = entity.toLowerCase();
        return TABLES.computeIfAbsent(SHARED_TABLES.getOrDefault(key, key), k -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject obj) {
        DynamicProperty pk = obj.getDataEntityType().getPrimaryKey();
        if (pk != null && (obj.getPkValue() == null || Long.valueOf(0L).equals(toId(obj.getPkValue())))) {
            obj.set(pk, SEQUENCE.incrementAndGet());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof CollectionProperty || p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p);
                if (rows != null) {
                    rows.forEach(DataStore::assignIds);
                }
            }
        }
    }

    /** A deep copy; references are kept by id and filled from the store when read. */
    private static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            if (p instanceof BasedataProp) {
                dst.set(p, src.get(p.getName() + "_id"));
            } else if (p instanceof CollectionProperty || p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = src.getDynamicObjectCollection(p);
                DynamicObjectCollection to = dst.getDynamicObjectCollection(p);
                if (rows != null) {
                    rows.forEach(row -> to.add(copy(row)));
                }
            } else {
                dst.set(p, src.get(p));
            }
        }
        return dst;
    }
}
