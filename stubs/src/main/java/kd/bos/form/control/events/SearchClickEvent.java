// Stand-in for the platform: a search click with the filter values, by kind (customfilter, schemefilter,
// fastfilter), each a list of rows holding parallel "FieldName" and "Value" lists.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchClickEvent extends EventObject {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
