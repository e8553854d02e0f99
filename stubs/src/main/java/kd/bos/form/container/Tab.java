/* Stand-in for the platform's tab container control (plain stand-in: keeps the current tab). */
package kd.bos.form.container;

/**
 * A tab container; the current tab is the key of the active tab page.
 */
public class Tab {

    private final String key;

    private volatile String currentTab;

    public Tab(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }
}
