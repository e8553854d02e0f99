/* Stand-in for the platform's bill list control (plain stand-in: selected rows and the client filter). */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;

/**
 * A list control inside a form: its selected rows (the first has the focus) and the filter the
 * client applies to it.
 */
public class BillList {

    private volatile ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private volatile FilterParameter clientQueryFilterParameter;

    /**
     * @param key the control's key (not kept by the stand-in)
     */
    public BillList(String key) {
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
    }

    /** The row with the focus: here the first selected row, or null when none is selected. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = selectedRows;
        return rows.isEmpty() ? null : rows.get(0);
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter clientQueryFilterParameter) {
        this.clientQueryFilterParameter = clientQueryFilterParameter;
    }
}
