// Stand-in for the host platform: one row of a DataSet, read by column name.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject row;

    public Row(DynamicObject row) {
        this.row = row;
    }

    public String getString(String field) {
        return row.getString(field);
    }

    public Long getLong(String field) {
        return row.get(field) == null ? null : row.getLong(field);
    }

    public Boolean getBoolean(String field) {
        return row.get(field) == null ? null : row.getBoolean(field);
    }
}
