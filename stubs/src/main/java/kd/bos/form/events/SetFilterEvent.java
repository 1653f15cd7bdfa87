// Stand-in for the platform: a list is about to load its rows; plug-ins add to its filters.
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private final List<QFilter> qFilters;
    private final QFilter mainOrgQFilter;

    public SetFilterEvent(List<QFilter> qFilters, QFilter mainOrgQFilter) {
        this.qFilters = qFilters;
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The filter on the main org the user chose (value: the list of org ids), or null. */
    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }
}
