/* Stand-in for the platform's form view (plain stand-in: keeps everything the code shows, for a run or a test to read). */
package kd.bos.form;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * A form view that records the forms opened from it, the notifications and operations, and holds
 * a page cache, a model, controls by key and child views by page id. Controls, the model and child
 * views are registered by whoever builds the view (a run or a test).
 */
public class FormView implements IFormView {

    private static final AtomicLong PAGE_SEQ = new AtomicLong();

    private final String pageId;

    private final PageCache pageCache = new PageCache();

    private final Map<String, Object> controls = new ConcurrentHashMap<>();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    private final List<FormShowParameter> shownForms = new CopyOnWriteArrayList<>();

    private final List<String> invokedOperations = new CopyOnWriteArrayList<>();

    private final List<String> tipNotifications = new CopyOnWriteArrayList<>();

    private final List<String> errorNotifications = new CopyOnWriteArrayList<>();

    private final List<String> successNotifications = new CopyOnWriteArrayList<>();

    private volatile IDataModel model;

    public FormView() {
        this("page" + PAGE_SEQ.incrementAndGet());
    }

    public FormView(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return key == null ? null : (T) controls.get(key);
    }

    /** Registers a control under its key. */
    public void addControl(String key, Object control) {
        controls.put(key, control);
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Registers a child view under its page id. */
    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void invokeOperation(String operationKey) {
        invokedOperations.add(operationKey);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(String.valueOf(message));
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(String.valueOf(message));
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotifications.add(String.valueOf(message));
    }

    /**
     * Closes the last form with this id opened from this view: its close callback's plugin gets a
     * {@link ClosedCallBackEvent} with the callback's action id and the given return data.
     *
     * @return false when no such form was opened or it has no callback
     */
    public boolean closeForm(String formId, Object returnData) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter shown = shownForms.get(i);
            if (formId != null && formId.equals(shown.getFormId())) {
                CloseCallBack callBack = shown.getCloseCallBack();
                if (callBack == null || callBack.getPlugin() == null) {
                    return false;
                }
                callBack.getPlugin().closedCallBack(
                        new ClosedCallBackEvent(callBack.getPlugin(), callBack.getActionId(), returnData));
                return true;
            }
        }
        return false;
    }

    /** The forms opened from this view, oldest first. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The operation keys invoked, oldest first. */
    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }
}
