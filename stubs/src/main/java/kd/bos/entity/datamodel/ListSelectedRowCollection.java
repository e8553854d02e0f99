/* Stand-in for the platform's collection of selected list rows (plain stand-in: a list). */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * The rows selected in a list, in selection order.
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
        super();
    }

    /** A collection with one row per given primary key. */
    public static ListSelectedRowCollection of(Object... primaryKeys) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : primaryKeys) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }
}
