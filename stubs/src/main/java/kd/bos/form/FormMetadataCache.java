/* Stand-in for the platform's form metadata cache (plain stand-in: the app is the form id's prefix). */
package kd.bos.form;

/**
 * Form metadata lookup. Form ids are named {@code <app>_<name>}, so the app is the part before the
 * first '_' ("wtis_payattdatainfo" belongs to "wtis").
 */
public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        if (formId == null) {
            return new FormConfig(null);
        }
        int at = formId.indexOf('_');
        return new FormConfig(at > 0 ? formId.substring(0, at) : formId);
    }
}
