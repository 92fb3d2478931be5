// Stand-in for the host platform: a filter "path op value" with and/or (which change this filter), evaluated in memory.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;

/**
 * Unlike the platform, which turns a QFilter into a condition of a database query, this stub
 * checks it in memory through test against stored objects. It knows only the operators listed in
 * compare; any other, such as "is null", throws UnsupportedOperationException when the filter is
 * tested, not when it is built.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Evaluates left to right on an object; rows maps entry types to the current row of that entry. */
    public boolean test(DynamicObject obj, Map<DynamicObjectType, DynamicObject> rows) {
        boolean result = values(obj, property, rows).stream().anyMatch(this::compare);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj, rows);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** All values of a path: entries not in rows give one value per row, basedata gives the id. */
    public static List<Object> values(DynamicObject obj, String path, Map<DynamicObjectType, DynamicObject> rows) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.trim().split("\\."), 0, rows, out);
        return out;
    }

    private static void collect(DynamicObject obj, String[] segs, int i, Map<DynamicObjectType, DynamicObject> rows,
            List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        boolean last = i == segs.length - 1;
        DynamicProperty p = obj.getDataEntityType().getProperty(segs[i]);
        if (p instanceof CollectionProperty) {
            DynamicObjectType itemType = ((CollectionProperty) p).getItemType();
            if (rows.containsKey(itemType)) {
                collect(rows.get(itemType), segs, i + 1, rows, out);
            } else {
                for (DynamicObject row : obj.getDynamicObjectCollection(p)) {
                    collect(row, segs, i + 1, rows, out);
                }
            }
        } else if (p instanceof MulBasedataProp) {
            for (DynamicObject row : (DynamicObjectCollection) obj.get(p)) {
                Object id = row.get("fbasedataid_id");
                if (last) {
                    out.add(id);
                } else {
                    collect(DataStore.stored(((MulBasedataProp) p).getBaseEntityId(), id), segs, i + 1, rows, out);
                }
            }
        } else if (p instanceof BasedataProp) {
            Object id = obj.get(segs[i] + "_id");
            if (last) {
                out.add(id);
            } else {
                collect(DataStore.stored(((BasedataProp) p).getBaseEntityId(), id), segs, i + 1, rows, out);
            }
        } else if (p != null || last) {
            out.add(last ? obj.get(segs[i]) : null);
        } else {
            throw new IllegalArgumentException("no property " + segs[i] + " in " + obj.getDataEntityType().getName());
        }
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return inValues().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return inValues().stream().noneMatch(v -> same(actual, v));
            case ">":
                return actual != null && value != null && order(actual, value) > 0;
            case ">=":
                return actual != null && value != null && order(actual, value) >= 0;
            case "<":
                return actual != null && value != null && order(actual, value) < 0;
            case "<=":
                return actual != null && value != null && order(actual, value) <= 0;
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(value));
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private List<Object> inValues() {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return order(a, b) == 0;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    /** Compares numbers (and numeric text) by value, dates with date text, anything else as text. */
    public static int order(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        try {
            return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String text = v.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
