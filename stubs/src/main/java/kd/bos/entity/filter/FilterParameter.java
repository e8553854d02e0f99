/* Stand-in for the platform's list filter parameter (plain stand-in: keeps the filters). */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Filters a list control applies (ANDed).
 */
public class FilterParameter {

    private final List<QFilter> filter;

    /**
     * @param filter  the filters, ANDed
     * @param orderBy the order-by text (not kept by the stand-in)
     */
    public FilterParameter(List<QFilter> filter, String orderBy) {
        this.filter = filter == null ? new ArrayList<>() : new ArrayList<>(filter);
    }

    /** The filters, ANDed. */
    public List<QFilter> getFilter() {
        return filter;
    }
}
