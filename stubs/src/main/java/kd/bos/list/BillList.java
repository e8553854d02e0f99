/* Stand-in for the platform's bill list control (plain stand-in: selected rows and the client filter). */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;

/**
 * A list control inside a form: its selected rows, the row with the focus and the filter the
 * client applies to it.
 */
public class BillList {

    private final String key;

    private volatile ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private volatile ListSelectedRow currentSelectedRowInfo;

    private volatile FilterParameter clientQueryFilterParameter;

    public BillList(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentSelectedRowInfo) {
        this.currentSelectedRowInfo = currentSelectedRowInfo;
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter clientQueryFilterParameter) {
        this.clientQueryFilterParameter = clientQueryFilterParameter;
    }
}
