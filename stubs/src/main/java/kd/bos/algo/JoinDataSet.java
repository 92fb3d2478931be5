// Stand-in for the host platform: a left join of two data sets on one pair of fields, with the fields taken from each side.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        DynamicObjectType type = new DynamicObjectType("join");
        for (String field : leftFields) {
            type.addProperty(new DynamicProperty(field, null));
        }
        for (String field : rightFields) {
            type.addProperty(new DynamicProperty(field, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (DynamicObject l : left.rows()) {
            boolean matched = false;
            for (DynamicObject r : right.rows()) {
                if (matches(l, r)) {
                    matched = true;
                    result.add(row(type, l, r));
                }
            }
            if (!matched) {
                result.add(row(type, l, null));
            }
        }
        return new DataSet(result);
    }

    private boolean matches(DynamicObject l, DynamicObject r) {
        for (String[] pair : on) {
            Object a = l.get(pair[0]);
            if (a == null || !Objects.equals(String.valueOf(a), String.valueOf(r.get(pair[1])))) {
                return false;
            }
        }
        return true;
    }

    private DynamicObject row(DynamicObjectType type, DynamicObject l, DynamicObject r) {
        DynamicObject row = new DynamicObject(type);
        for (String field : leftFields) {
            row.set(field, l.get(field));
        }
        for (String field : rightFields) {
            row.set(field, r == null ? null : r.get(field));
        }
        return row;
    }
}
