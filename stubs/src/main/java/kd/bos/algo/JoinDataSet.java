/* Stand-in for the platform's data-set join (working replacement: an inner equi-join done in memory). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.orm.EntityStore;

/**
 * {@code left.join(right).on(l, r).select(leftCols, rightCols).finish()}: one output row per
 * matching (left, right) pair, with the selected columns of both sides (all columns, the
 * right side's minus those already on the left, when select is not called).
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final List<String[]> conditions = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    /** Adds an equality condition between a left and a right column. */
    public JoinDataSet on(String leftField, String rightField) {
        conditions.add(new String[]{leftField.trim(), rightField.trim()});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = trimmed(leftFields);
        this.rightFields = trimmed(rightFields);
        return this;
    }

    /** Runs the join; consumes neither input. */
    public DataSet finish() {
        String[] lf = leftFields != null ? leftFields : left.getRowMeta().getFieldNames();
        String[] rf = rightFields;
        if (rf == null) {
            List<String> names = new ArrayList<>(Arrays.asList(right.getRowMeta().getFieldNames()));
            names.removeAll(Arrays.asList(lf));
            rf = names.toArray(new String[0]);
        }
        List<String> all = new ArrayList<>(Arrays.asList(lf));
        all.addAll(Arrays.asList(rf));
        RowMeta meta = new RowMeta(all.toArray(new String[0]));
        List<Row> out = new ArrayList<>();
        List<Row> rightRows = right.remaining();
        for (Row l : left.remaining()) {
            for (Row r : rightRows) {
                if (matches(l, r)) {
                    Object[] values = new Object[lf.length + rf.length];
                    for (int i = 0; i < lf.length; i++) {
                        values[i] = l.get(lf[i]);
                    }
                    for (int i = 0; i < rf.length; i++) {
                        values[lf.length + i] = r.get(rf[i]);
                    }
                    out.add(new Row(meta, values));
                }
            }
        }
        return new DataSet(meta, out);
    }

    private boolean matches(Row l, Row r) {
        for (String[] c : conditions) {
            Object a = l.get(c[0]);
            Object b = r.get(c[1]);
            if (a == null || b == null || EntityStore.compare(a, b) != 0) {
                return false;
            }
        }
        return true;
    }

    private static String[] trimmed(String[] names) {
        return names == null ? null : Arrays.stream(names).filter(Objects::nonNull).map(String::trim)
                .filter(s -> !s.isEmpty()).toArray(String[]::new);
    }
}
