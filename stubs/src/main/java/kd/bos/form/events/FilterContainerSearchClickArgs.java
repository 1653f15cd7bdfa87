// Stand-in for the platform: the user clicked search in a list's filter container.
package kd.bos.form.events;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
