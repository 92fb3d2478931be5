// Stand-in for the host platform: a forward-only set of query rows.
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final DynamicObjectCollection rows;
    private int next;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** The rows of this set, for the stand-in's joins and ORM. */
    public DynamicObjectCollection rows() {
        return rows;
    }

    public DataSet copy() {
        return new DataSet(rows);
    }

    /**
     * Ignores the type, unlike the host: every join is left.
     */
    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
