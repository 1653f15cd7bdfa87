// Stand-in for the platform: an open list. Its metadata's "list" names the form it lists (billFormId), the
// entity whose rows it shows, the main org field and the common filter columns. It fires the list
// plug-ins' filter events, gives toolbar clicks to every plug-in and prints the rows it shows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListView extends BillView {
    private final JSONObject list;

    public ListView(MainEntityType type, FormShowParameter showParameter, IFormView parentView, List<String> lines) {
        super(type, showParameter, parentView, lines);
        this.list = type.getMeta().getJSONObject("list");
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    private FilterContainer filterContainer() {
        FilterContainer container = new FilterContainer(list.getString("billFormId"));
        container.bind("filtercontainerap", this);
        return container;
    }

    /**
     * Opens the list: the filter container is built (the main org column defaults, unless a plug-in set
     * its default, to the current org when offered, else to the first org offered), then the rows load.
     */
    @Override
    public void open(Object pk) {
        newRequest();
        getBillModel().createNewData();
        List<FilterColumn> columns = list.getJSONArray("filters").stream().map(f -> new CommonFilterColumn(f.toString())).collect(Collectors.toList());
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(filterContainer(), columns));
        fireList(p -> p.filterContainerInit(args));
        String mainOrg = null;
        for (FilterColumn column : columns) {
            CommonFilterColumn common = (CommonFilterColumn) column;
            List<String> offered = common.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
            String value = common.getDefaultValue();
            if (value == null && column.getFieldName().equals(list.getString("mainOrg")) && !offered.isEmpty()) {
                String current = String.valueOf(RequestContext.get().getOrgId());
                value = offered.contains(current) ? current : offered.get(0);
            }
            if (column.getFieldName().equals(list.getString("mainOrg"))) {
                mainOrg = value;
            }
            showLine("filter " + column.getFieldName() + ": " + offered + " default " + value);
        }
        EventObject evt = new EventObject(this);
        fire(p -> p.beforeBindData(evt));
        fire(p -> p.afterBindData(evt));
        load(mainOrg == null ? null : List.of(mainOrg));
    }

    /** Loads the rows: setFilter with the main org the user chose, then the rows that pass. */
    private void load(List<Object> orgs) {
        List<QFilter> filters = new ArrayList<>();
        QFilter mainOrg = orgs == null ? null
                : new QFilter(list.getString("mainOrg"), "in", orgs.stream().map(o -> Long.valueOf(o.toString())).collect(Collectors.toList()));
        SetFilterEvent event = new SetFilterEvent(filters, mainOrg);
        fireList(p -> p.setFilter(event));
        filters.add(mainOrg);
        List<Object> pks = DataStore.select(list.getString("entity"), filters.toArray(new QFilter[0])).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        showLine("list " + list.getString("entity") + ": " + pks);
    }

    /** The user chooses values in the main org filter column and clicks search: the search event, then the rows reload. */
    public void search(String field, List<Object> values) {
        if (!field.equals(list.getString("mainOrg"))) {
            throw new IllegalArgumentException("Only the main org column " + list.getString("mainOrg") + " is searched here");
        }
        newRequest();
        Map<String, List<Object>> row = new HashMap<>();
        row.put("FieldName", List.of(field));
        row.put("Value", values);
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("customfilter", List.of(row));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(filterContainer(), filterValues));
        fireList(p -> p.filterContainerSearchClick(args));
        load(values);
    }

    /** Opens the base data list (F7) of a filter column and prints the pks it would show. */
    public void filterF7(String field) {
        newRequest();
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(filterContainer(), field);
        fireList(p -> p.filterContainerBeforeF7Select(event));
        BasedataProp prop = (BasedataProp) EntityMetadataCache.getDataEntityType(list.getString("entity")).getProperty(field.split("\\.")[0]);
        List<Object> pks = DataStore.select(prop.getBaseEntityId(), event.getQfilters().toArray(new QFilter[0])).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        showLine("f7 " + field + ": " + pks);
    }

    /** A toolbar item: the list gives the click to every plug-in. */
    @Override
    public void click(String key) {
        newRequest();
        ItemClickEvent event = new ItemClickEvent(getControl("toolbarap"), key);
        fire(p -> p.itemClick(event));
    }
}
