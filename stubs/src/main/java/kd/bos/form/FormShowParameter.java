/* Stand-in for the platform's form show parameter (plain stand-in: keeps what the caller sets, except the page id). */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What to open: the form id, its open style, custom parameters, caption and the callback for when
 * it closes.
 */
public class FormShowParameter {

    private String formId;

    private final OpenStyle openStyle = new OpenStyle();

    private final Map<String, Object> customParams = new LinkedHashMap<>();

    private CloseCallBack closeCallBack;

    private String caption;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** Adds all the given parameters. */
    public void setCustomParams(Map<String, Object> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** Not kept by the stand-in. */
    public void setPageId(String pageId) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[formId=" + formId + ", showType=" + openStyle.getShowType()
                + ", caption=" + caption + ", customParams=" + customParams + "]";
    }
}
