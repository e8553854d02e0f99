/* Stand-in for the platform's selected list row (plain stand-in: holds the row's primary key). */
package kd.bos.entity.datamodel;

/**
 * One row selected in a list, identified by its primary key (a Long for the project's entities).
 */
public class ListSelectedRow {

    private Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    @Override
    public String toString() {
        return "ListSelectedRow[" + primaryKeyValue + "]";
    }
}
