/* Stand-in for the companion library's page of query results (working replacement). */
package kd.wtc.wtbs.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of records.
 */
public class Page<T> {

    private List<T> listRecords;

    private int pageIndex;

    private int pageSize;

    private long total;

    public Page() {
        this(new ArrayList<>());
    }

    public Page(List<T> listRecords) {
        this(listRecords, 0, listRecords == null ? 0 : listRecords.size(), listRecords == null ? 0 : listRecords.size());
    }

    /**
     * @param listRecords records of this page
     * @param pageIndex   0-based page index
     * @param pageSize    the page size asked for
     * @param total       number of matching records over all pages
     */
    public Page(List<T> listRecords, int pageIndex, int pageSize, long total) {
        this.listRecords = listRecords == null ? new ArrayList<>() : listRecords;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.total = total;
    }

    public List<T> getListRecords() {
        return listRecords;
    }

    public void setListRecords(List<T> listRecords) {
        this.listRecords = listRecords == null ? new ArrayList<>() : listRecords;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getTotal() {
        return total;
    }
}
