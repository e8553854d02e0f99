/* Stand-in for the platform's operation options (working replacement: named option variables). */
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Variables handed to an operation (e.g. "ishasright", "skipCheckDataPermission").
 */
public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }
}
