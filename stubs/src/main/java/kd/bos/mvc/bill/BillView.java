// Stand-in for the platform: an open form. It builds plug-ins for every request, fires their events,
// and records what the user would see as lines.
package kd.bos.mvc.bill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BillView implements IFormView {
    private static int pages;
    private final String formId;
    private final String pageId;
    private MainEntityType type;
    /** Whether the page has its own copy of the entity type, which its plug-ins may change. */
    private boolean ownType;
    private final BillModel model;
    private final FormShowParameter showParameter;
    private final IFormView parentView;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<String> lines;
    /** Open message boxes: the callback id and the plug-in class that hears the answer. */
    private final List<Object[]> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private ListShowParameter lastF7;

    public BillView(MainEntityType type, FormShowParameter showParameter, IFormView parentView, List<String> lines) {
        this.formId = type.getName();
        this.pageId = formId + "-" + (++pages);
        this.type = type;
        this.model = new BillModel(pageId, type);
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.lines = lines;
        showParameter.setFormId(formId);
    }

    public String getFormId() {
        return formId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public BillModel getBillModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public String toString() {
        return "FormView-" + formId + "-" + pageId;
    }

    @Override
    public void showLine(String line) {
        lines.add(line);
    }

    // ---- requests --------------------------------------------------------------------------

    /** Starts a request as the platform does: fresh plug-ins, initialize and registerListener. */
    public void newRequest() {
        ThreadCache.clear();
        controls.clear();
        plugins = new ArrayList<>();
        JSONArray names = type.getMeta().getJSONArray("plugins");
        if (names != null) {
            for (Object name : names) {
                try {
                    AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                    plugin.setView(this);
                    plugins.add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create the plug-in " + name, e);
                }
            }
        }
        model.setListeners(plugins);
        if (plugins.stream().anyMatch(BillView::declaresEntityType)) {
            GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(ownType ? type : type.copyForPage());
            ownType = true;
            fire(p -> p.getEntityType(typeArgs));
            type = typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : typeArgs.getOriginalEntityType();
            model.setDataEntityType(type);
        }
        fire(AbstractFormPlugin::initialize);
        EventObject evt = new EventObject(this);
        fire(p -> p.registerListener(evt));
    }

    private static boolean declaresEntityType(AbstractFormPlugin plugin) {
        try {
            return plugin.getClass().getMethod("getEntityType", GetEntityTypeEventArgs.class).getDeclaringClass() != AbstractFormPlugin.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Opens the form: a new bill, or the stored one with the pk. */
    public void open(Object pk) {
        if (pk != null && showParameter instanceof BillShowParameter) {
            ((BillShowParameter) showParameter).setPkId(pk);
        }
        if (pk != null && showParameter.getStatus() == OperationStatus.ADDNEW) {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        newRequest();
        EventObject evt = new EventObject(this);
        if (pk == null) {
            // New data is made under init: values set there raise no change events.
            model.beginInit();
            model.createNewData();
            fire(p -> p.afterCreateNewData(evt));
            model.endInit();
        } else {
            model.load(pk);
            fire(p -> p.afterLoadData(evt));
        }
        fire(p -> p.beforeBindData(evt));
        fire(p -> p.afterBindData(evt));
    }

    private void deliver(Class<?> pluginClass, Consumer<AbstractFormPlugin> event) {
        fire(p -> {
            if (pluginClass == null || pluginClass.isInstance(p)) {
                event.accept(p);
            }
        });
    }

    // ---- what the user sees ----------------------------------------------------------------

    @Override
    public Control getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            control.bind(key, this);
            controls.put(key, control);
        }
        return control;
    }

    /** A control by its field's type, or by the class named for it under "controls" in the metadata. */
    private Control newControl(String key) {
        JSONObject named = type.getMeta().getJSONObject("controls");
        if (named != null && named.containsKey(key)) {
            for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field."}) {
                try {
                    return (Control) Class.forName(pkg + named.getString(key)).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    // try the next package
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalArgumentException("No control class " + named.getString(key));
        }
        IDataEntityProperty prop = type.findProperty(key);
        if (prop instanceof OrgProp) {
            return new OrgEdit();
        }
        if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            return new BasedataEdit();
        }
        if (prop instanceof DateProp) {
            return new DateEdit();
        }
        if (prop instanceof DecimalProp) {
            return new DecimalEdit();
        }
        if (prop instanceof EntryProp) {
            return new EntryGrid();
        }
        return prop != null ? new FieldEdit() : new Control();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void addAction(String action, Object param) {
                    showLine("action " + action + ": " + JSON.toJSONString(param));
                }

                @Override
                public void invokeControlMethod(String key, String method, Object... args) {
                    showLine("control " + key + " " + method + ": " + JSON.toJSONString(args));
                }

                @Override
                public void preInvokeControlMethod(String key, String method, Object... args) {
                    invokeControlMethod(key, method, args);
                }
            };
        }
        return null;
    }

    @Override
    public void showErrorNotification(String message) {
        showLine("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        showLine("tip: " + message);
    }

    /**
     * The duration is ignored in this stub, which shows the plain tip, unlike the platform, where
     * the tip stays up for the given number of milliseconds.
     */
    @Override
    public void showTipNotification(String message, Integer milliseconds) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        showLine("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        showLine("message: " + message);
    }

    /**
     * The message type is dropped in this stub, so every kind of message reads alike, unlike the
     * platform, which uses the type to choose how the message box looks.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        showLine("message: " + message + (detail == null ? "" : " " + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        String id = listener == null ? null : listener.getCallBackId();
        IFormPlugin plugin = listener == null ? null : listener.getPlugin();
        confirms.add(new Object[] {id, plugin == null ? null : plugin.getClass(), listener != null});
        showLine("confirm" + (id == null ? "" : "[" + id + "]") + " " + options + ": " + message + (detail == null ? "" : " " + detail));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        showLine("enable " + enable + ": " + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        showLine("enable " + enable + " row " + row + ": " + String.join(", ", keys));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        showLine("visible " + visible + ": " + String.join(", ", keys));
    }

    /**
     * Does nothing in this stub, unlike the platform, where it sends the model's current values to
     * the client so the page shows them.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing in this stub, unlike the platform, which refreshes the control with that key on
     * the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        showLine("metadata " + key + ": " + JSON.toJSONString(metadata));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        StringBuilder line = new StringBuilder("form " + parameter.getFormId() + " opened " + parameter.getOpenStyle().getShowType());
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            line.append(" ").append(parameter.getStatus()).append(" pk=").append(((BillShowParameter) parameter).getPkId());
        }
        if (!parameter.getCustomParams().isEmpty()) {
            line.append(" ").append(JSON.toJSONString(parameter.getCustomParams(), SerializerFeature.MapSortField));
        }
        showLine(line.toString());
        if (parameter instanceof ListShowParameter) {
            // A list: it shows the rows of its entity that pass its filters; a pick answers it.
            lastF7 = (ListShowParameter) parameter;
            List<Object> pks = new ArrayList<>();
            for (DynamicObject found : DataStore.select(lastF7.getBillFormId(), lastF7.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
                pks.add(found.getPkValue());
            }
            showLine("list " + lastF7.getBillFormId() + ": " + pks);
        }
    }

    /**
     * Only records a line in this stub, so the page keeps its model and plug-ins, unlike the
     * platform, where the page is closed.
     */
    @Override
    public void close() {
        showLine("form closed");
    }

    // ---- user actions ----------------------------------------------------------------------

    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject ops = type.getMeta().getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(operateKey);
        if (op == null) {
            throw new IllegalArgumentException("The form " + formId + " has no operation " + operateKey);
        }
        AbstractOperate operate = new AbstractOperate(operateKey, op.getString("type") == null ? operateKey : op.getString("type"));
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            showLine("operation " + operateKey + ": cancelled");
            return result;
        }
        if ("refresh".equals(operate.getType())) {
            model.load(model.getDataEntity().getPkValue());
            EventObject evt = new EventObject(this);
            fire(p -> p.afterLoadData(evt));
            fire(p -> p.beforeBindData(evt));
            fire(p -> p.afterBindData(evt));
        } else {
            DataStore.operate(operateKey, model.getDataEntity());
            model.setDataChanged(false);
            if (showParameter.getStatus() == OperationStatus.ADDNEW) {
                showParameter.setStatus(OperationStatus.EDIT);
            }
        }
        showLine("operation " + operateKey + ": done");
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The user sets a field (in a row of its entry). */
    public void setValue(String key, Object value, int row) {
        newRequest();
        String entry = type.getEntryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        model.setValue(key, value, row);
    }

    public void addRow(String entryKey) {
        newRequest();
        model.createNewEntryRow(entryKey);
    }

    public void deleteRows(String entryKey, int[] rows) {
        newRequest();
        model.deleteEntryRows(entryKey, rows);
    }

    public void operate(String operateKey) {
        newRequest();
        invokeOperation(operateKey);
    }

    /** Opens the list of a base data field and returns the pks it would show. */
    public List<Object> openF7(String key, int row) {
        newRequest();
        IDataEntityProperty prop = type.findProperty(key);
        String entry = type.getEntryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        String entity = prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId()
                : ((BasedataProp) prop).getBaseEntityId(entry == null ? model.getDataEntity() : model.getEntryRowEntity(entry, Math.max(row, 0)));
        BasedataEdit edit = (BasedataEdit) getControl(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        parameter.setBillFormId(entity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, prop, row, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(event);
        }
        lastF7 = parameter;
        if (event.isCancel()) {
            showLine("f7 " + key + ": cancelled");
            return null;
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (edit instanceof OrgEdit && ((OrgEdit) edit).isOnlyDisplayOrgLeaves()) {
            filters.add(new QFilter("isleaf", "=", true));
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject found : DataStore.select(entity, filters.toArray(new QFilter[0]))) {
            pks.add(found.getPkValue());
        }
        showLine("f7 " + key + ": " + pks);
        return pks;
    }

    /** Picks values in the list last opened: through its close callback, else into the field. */
    public void pick(String key, int row, List<Object> pks) {
        ListShowParameter f7 = lastF7;
        newRequest();
        if (f7 != null && f7.getCloseCallBack() != null) {
            ListSelectedRowCollection selected = new ListSelectedRowCollection();
            pks.forEach(pk -> selected.add(new ListSelectedRow(BasedataProp.normalizePk(pk))));
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, f7.getCloseCallBack().getActionId(), selected);
            deliver(f7.getCloseCallBack().getPlugin().getClass(), p -> p.closedCallBack(event));
            return;
        }
        String entry = type.getEntryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        model.setValue(key, type.findProperty(key) instanceof MulBasedataProp ? pks.toArray() : pks.isEmpty() ? null : pks.get(0), row);
    }

    /** Answers the last open message box (OK answers Yes). */
    public void answer(String button) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("No message box is open");
        }
        Object[] confirm = confirms.remove(confirms.size() - 1);
        newRequest();
        if (!(Boolean) confirm[2]) {
            return;
        }
        MessageBoxResult result = "OK".equalsIgnoreCase(button) ? MessageBoxResult.Yes : MessageBoxResult.valueOf(button);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, (String) confirm[0], result);
        deliver((Class<?>) confirm[1], p -> p.confirmCallBack(event));
    }

    /** Closes a form this one showed, handing its return data to the close callback. */
    public void closeShownForm(String formId, Object returnData) {
        FormShowParameter shown = null;
        for (FormShowParameter p : shownForms) {
            if (p.getFormId().equals(formId)) {
                shown = p;
            }
        }
        if (shown == null) {
            throw new IllegalStateException("The form " + formId + " is not open");
        }
        shownForms.remove(shown);
        newRequest();
        if (shown.getCloseCallBack() != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, shown.getCloseCallBack().getActionId(), returnData);
            deliver(shown.getCloseCallBack().getPlugin().getClass(), p -> p.closedCallBack(event));
        }
    }

    /** Clicks a button, or else a toolbar item. */
    public void click(String key) {
        newRequest();
        Control control = controls.get(key);
        if (control != null && !control.getClickListeners().isEmpty()) {
            EventObject event = new EventObject(control);
            for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
                listener.click(event);
            }
            return;
        }
        // The item lies on one bar: a listener of several bars hears it once.
        List<ItemClickListener> heard = new ArrayList<>();
        for (Control bar : new ArrayList<>(controls.values())) {
            ItemClickEvent event = new ItemClickEvent(bar, key);
            for (ItemClickListener listener : new ArrayList<>(bar.getItemClickListeners())) {
                if (heard.stream().noneMatch(h -> h == listener)) {
                    heard.add(listener);
                    listener.itemClick(event);
                }
            }
        }
    }

    /** Clicks a hyperlink cell: the field's entry grid tells its listeners. */
    public void hyperLinkClick(String fieldName, int row) {
        newRequest();
        Control grid = controls.get(type.getEntryOf(fieldName));
        if (grid instanceof EntryGrid) {
            HyperLinkClickEvent event = new HyperLinkClickEvent(grid, fieldName, row);
            for (HyperLinkClickListener listener : new ArrayList<>(((EntryGrid) grid).getHyperClickListeners())) {
                listener.hyperLinkClick(event);
            }
        }
    }

    /** Selects a tab of a tab container. */
    public void selectTab(String containerKey, String tabKey) {
        newRequest();
        Control tab = controls.get(containerKey);
        if (tab instanceof Tab) {
            TabSelectEvent event = new TabSelectEvent(tab, tabKey);
            for (TabSelectListener listener : new ArrayList<>(((Tab) tab).getTabSelectListeners())) {
                listener.tabSelected(event);
            }
        }
    }

    public void customEvent(String key, String eventName, String eventArgs) {
        newRequest();
        CustomEventArgs event = new CustomEventArgs(this, key, eventName, eventArgs);
        fire(p -> p.customEvent(event));
    }

    /** Closes the form; says whether the unsaved-changes check stays on, or that it holds the close. */
    public void closeForm() {
        newRequest();
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            showLine("close cancelled");
        } else if (event.isCheckDataChange() && model.getDataChanged()) {
            showLine("close held: unsaved changes, the user is asked to save them");
        } else {
            showLine("form closed, unsaved-changes check " + (event.isCheckDataChange() ? "on" : "off"));
        }
    }

    /**
     * Imports source bills: initImportData for the batch, then per bill beforeImportData, a new data
     * (or, with a key field, the stored object whose key the source names), the values filled from
     * the source, afterImportData and save.
     */
    public void importData(List<Map<String, Object>> sources, String keyField) {
        newRequest();
        InitImportDataEventArgs init = new InitImportDataEventArgs(model, sources);
        fire(p -> p.initImportData(init));
        for (int i = 0; i < sources.size(); i++) {
            String prefix = "import " + (i + 1) + ": ";
            if (init.getCancelMessages().containsKey(sources.get(i))) {
                showLine(prefix + init.getCancelMessages().get(sources.get(i)));
                continue;
            }
            Map<String, Object> source = sources.get(i);
            try {
                newRequest();
                model.createNewData();
                BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(model, source);
                fire(p -> p.beforeImportData(before));
                if (before.isCancel()) {
                    showLine(prefix + String.join("; ", before.getCancelMessages()));
                    continue;
                }
                List<DynamicObject> stored = keyField == null || source.get(keyField) == null ? new ArrayList<>()
                        : DataStore.select(formId, new QFilter[] {new QFilter(keyField, "=", source.get(keyField))});
                if (!stored.isEmpty()) {
                    model.load(stored.get(0).getPkValue());
                }
                model.beginInit();
                fill(model.getDataEntity(), source);
                model.endInit();
                ImportDataEventArgs after = new ImportDataEventArgs(model, source);
                fire(p -> p.afterImportData(after));
                if (after.isCancel()) {
                    showLine(prefix + String.join("; ", after.getCancelMessages()));
                    continue;
                }
                DataStore.save(model.getDataEntity());
                showLine(prefix + "saved " + model.getDataEntity().getPkValue());
            } catch (RuntimeException e) {
                showLine(prefix + "error: " + e.getMessage());
            }
        }
    }

    /** Fills an object from a source map: base data by number or by {importprop, value}. */
    @SuppressWarnings("unchecked")
    private void fill(DynamicObject obj, Map<String, Object> source) {
        for (Map.Entry<String, Object> item : source.entrySet()) {
            IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(item.getKey());
            Object value = item.getValue();
            if (prop == null || value == null) {
                continue;
            }
            if (prop instanceof MulBasedataProp) {
                List<Object> pks = new ArrayList<>();
                for (Object ref : (List<Object>) value) {
                    pks.add(findRef(((MulBasedataProp) prop).getBaseEntityId(), ref));
                }
                prop.setValue(obj, pks.toArray());
            } else if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) prop.getValue(obj);
                rows.clear();
                for (Object row : (List<Object>) value) {
                    DynamicObject newRow = rows.addNew();
                    newRow.set("seq", rows.size());
                    fill(newRow, (Map<String, Object>) row);
                }
            } else if (prop instanceof BasedataProp) {
                String entity = ((BasedataProp) prop).getBaseEntityId(obj);
                obj.set(prop.getName(), entity == null ? null : findRef(entity, value));
            } else {
                prop.setValue(obj, value);
            }
        }
    }

    private static Object findRef(String entity, Object ref) {
        if (!(ref instanceof Map)) {
            return ref;
        }
        Map<?, ?> map = (Map<?, ?>) ref;
        String field = map.get("importprop") != null ? map.get("importprop").toString() : map.containsKey("number") ? "number" : "name";
        Object key = map.get(field);
        if (key == null) {
            return null;
        }
        List<DynamicObject> found = DataStore.select(entity, new QFilter[] {new QFilter(field, "=", key)});
        return found.isEmpty() ? null : found.get(0).getPkValue();
    }

    /** A value as the user would read it: references by pk, dates as yyyy-MM-dd. */
    public static String format(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> pks = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                pks.add(format(row.get("fbasedataid_id")));
            }
            return pks.toString();
        }
        return v.toString();
    }
}
