/* Stand-in for the platform's list filter parameter (plain stand-in: keeps the filters and the order). */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Filters a list control applies (ANDed) and its order-by text.
 */
public class FilterParameter {

    private final List<QFilter> filter;

    private final String orderBy;

    public FilterParameter(List<QFilter> filter, String orderBy) {
        this.filter = filter == null ? new ArrayList<>() : new ArrayList<>(filter);
        this.orderBy = orderBy;
    }

    /** The filters, ANDed. */
    public List<QFilter> getFilter() {
        return filter;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
