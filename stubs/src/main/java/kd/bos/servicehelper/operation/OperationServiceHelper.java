/* Stand-in for the platform's operation service (working replacement: "save" and "delete" on the in-memory entity store). */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/**
 * Runs an entity operation on a batch of rows. Rights checks do not exist here, so the option
 * variables change nothing.
 */
public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** "save" inserts or replaces the rows; "delete" removes them; other operations are rejected. */
    public static void executeOperate(String operationKey, String entityName, DynamicObject[] data, OperateOption option) {
        if ("save".equals(operationKey)) {
            EntityStore.save(entityName, data);
        } else if ("delete".equals(operationKey)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject o : data == null ? new DynamicObject[0] : data) {
                ids.add(o.get("id"));
            }
            EntityStore.delete(entityName, ids);
        } else {
            throw new UnsupportedOperationException("operation not available in the stand-in: " + operationKey);
        }
    }
}
