/* Stand-in for the platform's list show parameter (plain stand-in: a form show parameter for a list). */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * What to open when the target is a list: the bill form listed.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** Not kept by the stand-in. */
    public void setHasRight(boolean hasRight) {
    }
}
