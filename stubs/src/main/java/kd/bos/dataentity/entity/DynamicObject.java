// Stand-in for the platform: an entity object whose values are kept by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * In this stub, values live in a map keyed by property name, and reads and writes go through the
 * type's property objects. A name that ends in _id reaches a reference's pk, and a name with a dot
 * reaches a field of the reference.
 */
public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;
    /** Objects read in one load share the references they name, as one instance per pk. */
    private Map<String, DynamicObject> refCache;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        // A child takes its parent's reference cache, so the rows of one object share the same
        // referenced instances.
        this.parent = parent;
        if (parent != null) {
            this.refCache = parent.getRefCache();
        }
    }

    public Map<String, DynamicObject> getRefCache() {
        if (refCache == null) {
            refCache = new HashMap<>();
        }
        return refCache;
    }

    public void setRefCache(Map<String, DynamicObject> refCache) {
        this.refCache = refCache;
    }

    public boolean containsRaw(String name) {
        return values.containsKey(name);
    }

    public Object getRaw(String name) {
        return values.get(name);
    }

    public void putRaw(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop != null) {
            return prop.getValue(this);
        }
        // In this stub, a missing reference or empty text reads as 0 through the _id name, and a
        // set through _id stores the raw pk in place of the reference object.
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            return ref == null || "".equals(ref) ? 0L : ref;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        throw new IllegalArgumentException("The entity " + type.getName() + " has no property " + name);
    }

    public Object get(IDataEntityProperty prop) {
        return prop.getValue(this);
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop != null) {
            prop.setValue(this, value);
        } else if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            values.put(name.substring(0, name.length() - 3), value);
        } else {
            throw new IllegalArgumentException("The entity " + type.getName() + " has no property " + name);
        }
    }

    public void set(IDataEntityProperty prop, Object value) {
        prop.setValue(this, value);
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v.toString().trim().isEmpty()) {
            return null;
        }
        try {
            // Text values are parsed only as yyyy-MM-dd, and any other shape throws
            // IllegalArgumentException.
            return new SimpleDateFormat("yyyy-MM-dd").parse(v.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v.toString().trim().isEmpty() ? null : new BigDecimal(v.toString().trim());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + "[" + getPkValue() + "]";
    }
}
