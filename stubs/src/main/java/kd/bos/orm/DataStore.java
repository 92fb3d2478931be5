// Stand-in for the host platform: the in-memory database, entity key -> id -> stored copy, ids from one sequence; an entity whose schema names another's "@table" keeps its rows there.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, String> TABLE_OF = new ConcurrentHashMap<>();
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
        String entity = obj.getDataEntityType().getName();
        String table = tableOf(entity);
        Map<Object, DynamicObject> rows = table(entity);
        rows.put(obj.getPkValue(), table.equalsIgnoreCase(entity) ? copy(obj, obj.getDataEntityType(), null)
                : copy(obj, EntityMetadataCache.getDataEntityType(table), rows.get(obj.getPkValue())));
    }

    /** A copy of the stored object as an object of the entity, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = stored(entity, pk);
        if (stored == null) {
            return null;
        }
        boolean sameType = stored.getDataEntityType().getName().equalsIgnoreCase(entity);
        return copy(stored, sameType ? stored.getDataEntityType() : EntityMetadataCache.getDataEntityType(entity), null);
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

    /** The entity whose table holds the entity's rows: the schema's "@table", else the entity itself. */
    private static String tableOf(String entity) {
        return TABLE_OF.computeIfAbsent(entity.toLowerCase(), key -> {
            JSONObject schema = EntityMetadataCache.readJson("metadata/" + entity + ".json");
            return schema == null || schema.getString("@table") == null ? key : schema.getString("@table").toLowerCase();
        });
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(tableOf(entity), k -> new LinkedHashMap<>());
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

    /** A deep copy into the type, field by field by name; a field the source lacks keeps the base's value (entry rows matched by id). References are kept by id and filled from the store when read. */
    private static DynamicObject copy(DynamicObject src, DynamicObjectType type, DynamicObject base) {
        DynamicObject dst = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObject from = src.getDynamicObjectType().getProperty(p.getName()) != null ? src : base;
            if (from == null) {
                continue;
            }
            if (p instanceof BasedataProp) {
                dst.set(p, from.get(p.getName() + "_id"));
            } else if (p instanceof CollectionProperty || p instanceof MulBasedataProp) {
                DynamicObjectCollection to = dst.getDynamicObjectCollection(p);
                List<DynamicObject> baseRows = from == base || base == null ? new ArrayList<>() : base.getDynamicObjectCollection(p);
                for (DynamicObject row : from.getDynamicObjectCollection(p.getName())) {
                    DynamicObject baseRow = baseRows.stream().filter(r -> Objects.equals(r.getPkValue(), row.getPkValue()))
                            .findFirst().orElse(null);
                    to.add(copy(row, to.getDynamicObjectType(), baseRow));
                }
            } else {
                dst.set(p, from.get(p.getName()));
            }
        }
        return dst;
    }
}
