// Stand-in for the host platform: queries over the in-memory store giving flat rows (one per entry row when entry fields are selected).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Rows are built in memory from the stored objects, not fetched from the platform's database. Each
 * selected field is read as a path through QFilter.values, and a row keeps the first value the
 * path gives.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !matches(entityName, filters).isEmpty();
    }

    /**
     * algoKey is ignored in this stub; the rows depend only on the entity, fields, filters and
     * order.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return new DataSet(query(entityName, selectFields, filters, orderBy, -1));
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return new DataSet(query(entityName, selectFields, filters, orderBy, top));
    }

    /** The stored objects of an entity that pass all filters (entry conditions: some row matches). */
    static List<DynamicObject> matches(String entityName, QFilter[] filters) {
        EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : DataStore.storedAll(entityName)) {
            if (test(filters, obj, Collections.emptyMap())) {
                result.add(obj);
            }
        }
        return result;
    }

    private static boolean test(QFilter[] filters, DynamicObject obj, Map<DynamicObjectType, DynamicObject> rows) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, String> columns = new LinkedHashMap<>();
        Map<DynamicObjectType, DynamicObjectType> expand = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            columns.put(parts[parts.length - 1], parts[0]);
            DynamicObjectType type = mainType;
            for (String seg : parts[0].split("\\.")) {
                DynamicProperty p = type.getProperty(seg);
                if (!(p instanceof CollectionProperty)) {
                    break;
                }
                expand.put(((CollectionProperty) p).getItemType(), type);
                type = ((CollectionProperty) p).getItemType();
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        columns.keySet().forEach(alias -> rowType.addProperty(new DynamicProperty(alias, null)));
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject obj : DataStore.storedAll(entityName)) {
            for (Map<DynamicObjectType, DynamicObject> rows : expand(obj, expand)) {
                if (test(filters, obj, rows)) {
                    DynamicObject row = new DynamicObject(rowType);
                    columns.forEach((alias, path) -> {
                        row.set(alias, first(obj, path, rows));
                    });
                    found.add(new Object[]{obj, rows, row});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort((a, b) -> compare(orderBy, path -> value(columns, a, path), path -> value(columns, b, path)));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] item : found) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add((DynamicObject) item[2]);
        }
        return result;
    }

    /** One map entry type -> current row per combination of rows of the expanded entries (a row of null when empty). */
    private static List<Map<DynamicObjectType, DynamicObject>> expand(DynamicObject obj,
            Map<DynamicObjectType, DynamicObjectType> expand) {
        List<Map<DynamicObjectType, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (Map.Entry<DynamicObjectType, DynamicObjectType> entry : expand.entrySet()) {
            List<Map<DynamicObjectType, DynamicObject>> next = new ArrayList<>();
            for (Map<DynamicObjectType, DynamicObject> rows : result) {
                DynamicObject owner = entry.getValue() == obj.getDataEntityType() ? obj : rows.get(entry.getValue());
                List<DynamicObject> children = new ArrayList<>();
                if (owner != null) {
                    owner.getDynamicObjectCollection(entry.getKey().getName()).forEach(children::add);
                }
                if (children.isEmpty()) {
                    children.add(null);
                }
                for (DynamicObject child : children) {
                    Map<DynamicObjectType, DynamicObject> more = new HashMap<>(rows);
                    more.put(entry.getKey(), child);
                    next.add(more);
                }
            }
            result = next;
        }
        return result;
    }

    /** Compares two items by "path [asc|desc], ..." with the given path readers. */
    static int compare(String orderBy, Function<String, Object> a, Function<String, Object> b) {
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            int c = QFilter.order(a.apply(parts[0]), b.apply(parts[0]));
            if (c != 0) {
                return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
            }
        }
        return 0;
    }

    /** The value of a selected column named path, else of the path on the item's object and rows. */
    @SuppressWarnings("unchecked")
    private static Object value(Map<String, String> columns, Object[] item, String path) {
        for (String alias : columns.keySet()) {
            if (alias.equalsIgnoreCase(path)) {
                return ((DynamicObject) item[2]).get(alias);
            }
        }
        return first((DynamicObject) item[0], path, (Map<DynamicObjectType, DynamicObject>) item[1]);
    }

    static Object first(DynamicObject obj, String path, Map<DynamicObjectType, DynamicObject> rows) {
        List<Object> values = QFilter.values(obj, path, rows);
        return values.isEmpty() ? null : values.get(0);
    }
}
