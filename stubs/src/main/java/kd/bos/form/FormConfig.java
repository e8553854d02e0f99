/* Stand-in for the platform's form configuration (plain stand-in: form id and its app). */
package kd.bos.form;

/**
 * Configuration of one form; only the app it belongs to is known here.
 */
public class FormConfig {

    private final String formId;

    private final String appId;

    public FormConfig(String formId, String appId) {
        this.formId = formId;
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    /** The number of the app the form belongs to, e.g. "wtis". */
    public String getAppId() {
        return appId;
    }
}
