// Stand-in for the platform: the filters of a list.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
    private final List<QFilter> qFilters;
    private String orderBy;

    public ListFilterParameter() {
        this(new ArrayList<>(), null);
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
