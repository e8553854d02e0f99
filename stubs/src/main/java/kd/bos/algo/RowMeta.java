/* Stand-in for the platform's data-set row metadata (working replacement: the column names). */
package kd.bos.algo;

import java.util.Arrays;

/**
 * The column names of a {@link DataSet}; {@code toString()} gives {@code RowMeta[a, b]}.
 */
public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames.clone();
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    /** The index of a column (case-insensitive), or -1. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(name == null ? "" : name.trim())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return "RowMeta" + Arrays.toString(fieldNames);
    }
}
