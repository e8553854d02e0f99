/* Stand-in for the platform's form view interface (plain stand-in). */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/**
 * A form shown to the user: its page id, page cache, model and controls, and what it can show.
 */
public interface IFormView {

    String getPageId();

    IPageCache getPageCache();

    IDataModel getModel();

    /** The control with this key (a BillList, Tab, TabPage, ...), or null. */
    <T> T getControl(String key);

    /** The view with this page id among the views this one knows, or null. */
    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    void invokeOperation(String operationKey);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);
}
