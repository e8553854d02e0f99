/* Stand-in for the platform's list view interface (plain stand-in). */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * A list view: a form view with selectable rows.
 */
public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();
}
