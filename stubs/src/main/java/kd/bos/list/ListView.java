/* Stand-in for the platform's list view (plain stand-in: a recording form view with selected rows). */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;

/**
 * A list view whose selected rows are set by whoever builds it (a run or a test).
 */
public class ListView extends FormView implements IListView {

    private volatile ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView() {
        super();
    }

    public ListView(String pageId) {
        super(pageId);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
    }
}
