/* Stand-in for the companion library's attendance-file F7 (selection list) query parameters (working replacement). */
package kd.wtc.wtbs.common.model.attfile;

/**
 * The same restrictions as {@link AttFileQueryParam}, used by the selection-list queries.
 */
public class AttFileF7QueryParam extends AttFileQueryParam {

    /** Current version only. */
    public AttFileF7QueryParam() {
        super();
    }

    /**
     * @param beCurrent the initial "current version only" flag
     */
    public AttFileF7QueryParam(boolean beCurrent) {
        super(beCurrent);
    }
}
