// Stand-in for the platform: the filter container of a list is being built.
package kd.bos.form.events;

import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }
}
