/* Stand-in for the platform's operation options (plain stand-in: the option variables are not kept). */
package kd.bos.dataentity;

/**
 * Variables handed to an operation (e.g. "ishasright", "skipCheckDataPermission"); the stand-in
 * does not keep them.
 */
public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }

    /** Not kept by the stand-in. */
    public void setVariableValue(String name, String value) {
    }
}
