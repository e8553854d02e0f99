/* Stand-in for the platform's operation service (working replacement: "save" on the in-memory entity store). */
package kd.bos.servicehelper.operation;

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

    /** "save" inserts or replaces the rows; other operations are rejected. */
    public static void executeOperate(String operationKey, String entityName, DynamicObject[] data, OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("operation not available in the stand-in: " + operationKey);
        }
        EntityStore.save(entityName, data);
    }
}
