/* Stand-in for the companion library's page of query results (working replacement). */
package kd.wtc.wtbs.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of records.
 */
public class Page<T> {

    private final List<T> listRecords;

    /**
     * @param listRecords records of this page
     */
    public Page(List<T> listRecords) {
        this.listRecords = listRecords == null ? new ArrayList<>() : listRecords;
    }

    public List<T> getListRecords() {
        return listRecords;
    }
}
