/* Stand-in for the platform's query result set (working replacement: a forward cursor over rows held in memory). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A forward-only cursor over rows. {@link #copy()} gives an independent cursor over the unread
 * rows; {@link #isEmpty()} does not consume; {@link #close()} throws nothing.
 */
public class DataSet implements Iterator<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Row> rows;
    private int position;
    private boolean closed;

    public DataSet(RowMeta meta, List<Row> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return !closed && position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(position++);
    }

    /** True if no row is left to read; reads nothing. */
    public boolean isEmpty() {
        return !hasNext();
    }

    /** An independent cursor over the rows not yet read. */
    public DataSet copy() {
        return new DataSet(meta, remaining());
    }

    /** Starts an inner join of this (left) data set with {@code right}. */
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** Reads the remaining rows into a cache that serves them by offset. */
    public CachedDataSet cache(CacheHint hint) {
        List<Row> list = remaining();
        position = rows.size();
        return new CachedDataSet(list);
    }

    List<Row> remaining() {
        return closed ? new ArrayList<>() : new ArrayList<>(rows.subList(position, rows.size()));
    }

    @Override
    public void close() {
        closed = true;
    }
}
