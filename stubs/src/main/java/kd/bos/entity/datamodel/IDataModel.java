/* Stand-in for the platform's form data model (plain stand-in: gives the form's data entity). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The data behind a form. A view's model can be set to a lambda returning the entity row.
 */
@FunctionalInterface
public interface IDataModel {

    /** The row the form shows. */
    DynamicObject getDataEntity();
}
