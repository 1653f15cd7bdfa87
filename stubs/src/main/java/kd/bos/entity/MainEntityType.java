// Stand-in for the platform: the entity type of a form or base data, read from its metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;

public class MainEntityType extends DynamicObjectType {
    /** The metadata file as written: plug-ins, operations, controls, table. */
    private JSONObject meta = new JSONObject();
    private final Map<String, EntryProp> entries = new LinkedHashMap<>();
    private final Map<String, String> entryParents = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public JSONObject getMeta() {
        return meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    /** Notes an entry (or a sub-entry under parentEntry) of this entity. */
    public void addEntry(EntryProp entry, String parentEntry) {
        entries.put(entry.getName(), entry);
        entryParents.put(entry.getName(), parentEntry);
    }

    public EntryProp getEntry(String key) {
        return entries.get(key);
    }

    public String getParentEntry(String entryKey) {
        return entryParents.get(entryKey);
    }

    /** The entry that holds the field, or null for a header field. */
    public String getEntryOf(String fieldName) {
        if (getProperty(fieldName) != null) {
            return null;
        }
        for (EntryProp entry : entries.values()) {
            if (entry.getDynamicCollectionItemPropertyType().getProperty(fieldName) != null) {
                return entry.getName();
            }
        }
        return null;
    }

    /** A field of the header or of any entry, or an entry itself. */
    public IDataEntityProperty findProperty(String name) {
        if (getProperty(name) != null) {
            return getProperty(name);
        }
        if (entries.containsKey(name)) {
            return entries.get(name);
        }
        String entry = getEntryOf(name);
        return entry == null ? null : entries.get(entry).getDynamicCollectionItemPropertyType().getProperty(name);
    }

    /** Every field of the header and of the entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && entries.containsKey(p.getName())) {
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), fields);
            } else if (!fields.containsKey(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
    }

    /** A copy for one open page: the same fields, but entries with their own row types, which the page may change. */
    public MainEntityType copyForPage() {
        MainEntityType copy = this instanceof BasedataEntityType ? new BasedataEntityType(getName()) : new MainEntityType(getName());
        copy.setMeta(meta);
        copy.setDisplayName(getDisplayName());
        copyFields(this, copy, copy);
        return copy;
    }

    private void copyFields(DynamicObjectType from, DynamicObjectType to, MainEntityType copy) {
        for (IDataEntityProperty p : from.getProperties()) {
            if (!(p instanceof EntryProp) || !entries.containsKey(p.getName())) {
                to.registerProperty(p);
                continue;
            }
            EntryProp entry = (EntryProp) p;
            EntryProp own = entry instanceof SubEntryProp ? new SubEntryProp() : new EntryProp();
            own.setName(entry.getName());
            own.setParent(to);
            own.setDefaultRows(entry.getDefaultRows());
            DynamicObjectType rowType = new DynamicObjectType(entry.getDynamicCollectionItemPropertyType().getName());
            rowType.setExtendName(getName());
            own.setDynamicCollectionItemPropertyType(rowType);
            to.registerProperty(own);
            copy.addEntry(own, getParentEntry(entry.getName()));
            copyFields(entry.getDynamicCollectionItemPropertyType(), rowType, copy);
        }
    }
}
