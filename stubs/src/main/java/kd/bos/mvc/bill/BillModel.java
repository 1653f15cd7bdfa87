// Stand-in for the platform: the model of an open bill; setValue outside init tells the plug-ins.
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.DataStore;

public class BillModel implements IDataModel {
    private final String pageId;
    private MainEntityType type;
    private DynamicObject data;
    private List<AbstractFormPlugin> listeners = new ArrayList<>();
    private int initLevel;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();

    public BillModel(String pageId, MainEntityType type) {
        this.pageId = pageId;
        this.type = type;
    }

    public String getPageId() {
        return pageId;
    }

    /** The plug-ins of the current request, which hear the model's events. */
    public void setListeners(List<AbstractFormPlugin> listeners) {
        this.listeners = listeners;
    }

    public void setDataEntityType(MainEntityType type) {
        this.type = type;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public Object createNewData() {
        data = new DynamicObject(type);
        fillDefaults(data);
        currentRows.clear();
        dataChanged = false;
        return data;
    }

    /** Puts a stored object into the model, as opening a saved bill does. */
    public void load(Object pk) {
        DynamicObject stored = DataStore.find(type.getName(), pk);
        if (stored == null) {
            throw new IllegalArgumentException("No " + type.getName() + " with pk " + pk);
        }
        createNewData(DataStore.copyAs(stored, type, new HashMap<>()));
    }

    /** Puts the given object into the model as its data; an object of another type is copied into this one. */
    @Override
    public Object createNewData(DynamicObject obj) {
        data = obj;
        if (data.getDynamicObjectType() != type) {
            DynamicObject typed = new DynamicObject(type);
            typed.setRefCache(data.getRefCache());
            for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
                if (data.containsRaw(p.getName())) {
                    typed.putRaw(p.getName(), data.getRaw(p.getName()));
                }
            }
            typed.getDataEntityState().setFromDatabase(obj.getDataEntityState().getFromDatabase());
            data = typed;
        }
        currentRows.clear();
        dataChanged = false;
        return data;
    }

    private void fillDefaults(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                if (!(p instanceof MulBasedataProp)) {
                    for (int i = 0; i < ((EntryProp) p).getDefaultRows(); i++) {
                        DynamicObject row = ((DynamicObjectCollection) p.getValue(obj)).addNew();
                        row.set("seq", i + 1);
                        fillDefaults(row);
                    }
                }
            } else if (p instanceof FieldProp && ((FieldProp) p).getDefValue() != null) {
                Object def = ((FieldProp) p).getDefValue();
                if ("$org".equals(def)) {
                    def = RequestContext.get().getOrgId();
                } else if ("$user".equals(def)) {
                    def = RequestContext.get().getCurrUserId();
                } else if ("$today".equals(def)) {
                    def = new java.util.Date();
                }
                p.setValue(obj, def);
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored in this stub, which returns the one held object either
     * way, unlike the platform, where passing true makes sure the entry rows are loaded into the
     * returned data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    private String baseKey(String key) {
        return type.findProperty(key) == null && key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
    }

    /** The rows of an entry; a sub-entry's rows are those under the given (or current) parent row, none when that row does not exist. */
    private DynamicObjectCollection rows(String entryKey, int parentRow) {
        String parent = type.getParentEntry(entryKey);
        if (parent == null) {
            return (DynamicObjectCollection) data.get(entryKey);
        }
        DynamicObjectCollection parents = rows(parent, -1);
        int index = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parent);
        if (index < 0 || index >= parents.size()) {
            return new DynamicObjectCollection(type.getEntry(entryKey).getDynamicCollectionItemPropertyType(), null);
        }
        return (DynamicObjectCollection) parents.get(index).get(entryKey);
    }

    private DynamicObject target(String key, int row, int parentRow) {
        String entry = type.getEntryOf(baseKey(key));
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = rows(entry, parentRow);
        int index = row >= 0 ? row : getEntryCurrentRowIndex(entry);
        return index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        if (type.getEntry(key) != null) {
            return rows(key, parentRow);
        }
        DynamicObject target = target(key, row, parentRow);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String name = baseKey(key);
        IDataEntityProperty prop = type.findProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException("The form " + type.getName() + " has no field " + key);
        }
        DynamicObject target = target(name, row, parentRow);
        if (target == null) {
            return;
        }
        String entry = type.getEntryOf(name);
        int rowIndex = entry == null ? 0 : row >= 0 ? row : getEntryCurrentRowIndex(entry);
        Object old = oldValue(target, name);
        if (prop instanceof BasedataProp && !(value instanceof DynamicObject) && BasedataProp.normalizePk(value) != null) {
            Object pk = BasedataProp.normalizePk(value);
            String entity = ((BasedataProp) prop).getBaseEntityId(target);
            value = entity == null ? null : DataStore.resolve(entity, pk, data.getRefCache());
            // An id set on its "_id" field is kept even when no object has it.
            value = value == null && !key.equals(name) ? pk : value;
        }
        if (initLevel == 0 && prop instanceof DynamicProperty && !same(old, ((DynamicProperty) prop).convert(value))) {
            PropertyChangedArgs before = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(target, rowIndex, parentRow, old, value)});
            for (AbstractFormPlugin plugin : new ArrayList<>(listeners)) {
                plugin.beforePropertyChanged(before);
            }
            // The plug-ins may have put other data into the model: the value goes there.
            target = target(name, row, parentRow);
            if (target == null) {
                return;
            }
            old = oldValue(target, name);
        }
        target.set(name, value);
        Object now = target.get(name);
        if (same(old, now)) {
            return;
        }
        if (initLevel == 0) {
            dataChanged = true;
            ChangeData change = new ChangeData(target, rowIndex, parentRow, old, now);
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {change});
            for (AbstractFormPlugin plugin : new ArrayList<>(listeners)) {
                plugin.propertyChanged(args);
            }
        }
    }

    private static Object oldValue(DynamicObject target, String name) {
        Object old = target.get(name);
        return old instanceof DynamicObjectCollection ? new ArrayList<>((DynamicObjectCollection) old) : old;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            Object x = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
            Object y = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
            return Objects.equals(x, y);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof List && b instanceof List) {
            return pks((List<?>) a).equals(pks((List<?>) b));
        }
        return Objects.equals(a, b);
    }

    private static List<Object> pks(List<?> rows) {
        List<Object> pks = new ArrayList<>();
        for (Object row : rows) {
            pks.add(row instanceof DynamicObject ? ((DynamicObject) row).get("fbasedataid_id") : BasedataProp.normalizePk(row));
        }
        return pks;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey, -1).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return rows(entryKey, -1).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, Integer.MAX_VALUE);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = newRow(rows);
            rows.add(row);
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        afterAdd(entryKey, added);
        return indexes;
    }

    /** Inserts a new row at the index (at the end past the last row) and returns where it went. */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int index = Math.max(0, Math.min(row, rows.size()));
        DynamicObject newRow = newRow(rows);
        rows.add(index, newRow);
        currentRows.put(entryKey, index);
        afterAdd(entryKey, new RowDataEntity[] {new RowDataEntity(index, newRow)});
        return index;
    }

    /** Inserts the given rows at the index (at the end past the last row) and returns where they went. */
    @Override
    public int[] batchInsertEntryRow(EntryProp entry, int row, DynamicObjectCollection newRows) {
        DynamicObjectCollection rows = rows(entry.getName(), -1);
        int index = Math.max(0, Math.min(row, rows.size()));
        int[] indexes = new int[newRows.size()];
        RowDataEntity[] added = new RowDataEntity[newRows.size()];
        for (int i = 0; i < newRows.size(); i++) {
            newRows.get(i).setParent(rows.getParent());
            rows.add(index + i, newRows.get(i));
            indexes[i] = index + i;
            added[i] = new RowDataEntity(index + i, newRows.get(i));
        }
        afterAdd(entry.getName(), added);
        return indexes;
    }

    private DynamicObject newRow(DynamicObjectCollection rows) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.setParent(rows.getParent());
        fillDefaults(row);
        return row;
    }

    private void afterAdd(String entryKey, RowDataEntity[] added) {
        renumber(entryKey);
        if (initLevel == 0) {
            dataChanged = true;
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(type.getEntry(entryKey), added);
            for (AbstractFormPlugin plugin : new ArrayList<>(listeners)) {
                plugin.afterAddRow(args);
            }
        }
    }

    private void renumber(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        EntryProp entry = type.getEntry(entryKey);
        if (initLevel == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entry, rowIndexes);
            for (AbstractFormPlugin plugin : new ArrayList<>(listeners)) {
                plugin.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] sorted = Arrays.stream(rowIndexes).filter(i -> i >= 0 && i < rows.size()).sorted().toArray();
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        renumber(entryKey);
        if (initLevel == 0) {
            dataChanged = true;
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entry, rowIndexes);
            for (AbstractFormPlugin plugin : new ArrayList<>(listeners)) {
                plugin.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey, -1).clear();
        currentRows.remove(entryKey);
    }

    /** Removes the entry rows in which no field has a value. */
    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) data.get(p.getName());
                rows.removeIf(BillModel::isEmptyRow);
                renumber(p.getName());
            }
        }
    }

    private static boolean isEmptyRow(DynamicObject row) {
        DynamicObjectType rowType = row.getDynamicObjectType();
        for (IDataEntityProperty p : rowType.getProperties()) {
            if ("id".equals(p.getName()) || "seq".equals(p.getName()) || p instanceof EntryProp || !row.containsRaw(p.getName())) {
                continue;
            }
            Object v = row.getRaw(p.getName());
            if (v != null && !"".equals(v) && !Boolean.FALSE.equals(v) && !(v instanceof BigDecimal && ((BigDecimal) v).signum() == 0)
                    && !(v instanceof Number && ((Number) v).longValue() == 0)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean isDataLoaded() {
        return data != null;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public void updateCache() {
    }
}
