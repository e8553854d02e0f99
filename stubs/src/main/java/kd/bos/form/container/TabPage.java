/* Stand-in for the platform's tab page control (plain stand-in: keeps its caption). */
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One page of a tab container, with its caption.
 */
public class TabPage {

    private volatile LocaleString text;

    /**
     * @param key the control's key (not kept by the stand-in)
     */
    public TabPage(String key) {
    }

    public LocaleString getText() {
        return text;
    }

    public void setText(LocaleString text) {
        this.text = text;
    }
}
