/* Stand-in for the platform's form configuration (plain stand-in: the app of a form). */
package kd.bos.form;

/**
 * Configuration of one form; only the app it belongs to is known here.
 */
public class FormConfig {

    private final String appId;

    public FormConfig(String appId) {
        this.appId = appId;
    }

    /** The number of the app the form belongs to, e.g. "wtis". */
    public String getAppId() {
        return appId;
    }
}
