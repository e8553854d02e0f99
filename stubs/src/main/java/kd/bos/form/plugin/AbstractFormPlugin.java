/* Stand-in for the platform's base form plugin (plain stand-in: bound to a view). */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Base form plugin bound to one view; its page cache is the view's.
 */
public abstract class AbstractFormPlugin implements IFormPlugin {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    /** The view's page cache, or null when no view is bound. */
    public IPageCache getPageCache() {
        return view == null ? null : view.getPageCache();
    }
}
