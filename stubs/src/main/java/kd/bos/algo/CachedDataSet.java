/* Stand-in for the platform's cached result set (working replacement: rows served by offset). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a {@link DataSet} held for reading by offset.
 */
public class CachedDataSet {

    private final List<Row> rows;

    CachedDataSet(List<Row> rows) {
        this.rows = rows;
    }

    /** Rows {@code [start, start + count)}; fewer past the end. */
    public List<Row> getList(int start, int count) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = (int) Math.min((long) from + Math.max(count, 0), rows.size());
        return new ArrayList<>(rows.subList(from, to));
    }
}
