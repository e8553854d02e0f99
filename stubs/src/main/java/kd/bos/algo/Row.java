/* Stand-in for the platform's data-set row (working replacement: values by column name; getters may return null). */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.orm.EntityStore;

/**
 * One row of a {@link DataSet}. A reference column holds the referenced id.
 */
public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    /** The value of a column; an unknown column is an error. */
    public Object get(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("no column '" + field + "' in " + meta);
        }
        return values[i];
    }

    public Long getLong(String field) {
        return EntityStore.toLong(get(field));
    }

    public Integer getInteger(String field) {
        Long v = EntityStore.toLong(get(field));
        return v == null ? null : v.intValue();
    }

    public Date getDate(String field) {
        return EntityStore.toDate(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return EntityStore.toBigDecimal(get(field));
    }

    public String getString(String field) {
        return EntityStore.toText(get(field));
    }

    public Boolean getBoolean(String field) {
        return EntityStore.toBoolean(get(field));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Row{");
        String[] names = meta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(names[i]).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
