/* Stand-in for the platform's tab container control (plain stand-in: keeps the current tab). */
package kd.bos.form.container;

/**
 * A tab container; the current tab is the key of the active tab page.
 */
public class Tab {

    private volatile String currentTab;

    /**
     * @param key the control's key (not kept by the stand-in)
     */
    public Tab(String key) {
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }
}
