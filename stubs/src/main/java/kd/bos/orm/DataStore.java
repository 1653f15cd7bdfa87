// Stand-in for the platform's database: objects of each entity kept in memory by pk, seeded from the run script.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Holds every entity's objects only in static in-memory maps for the life of the process, unlike
 * the platform's database, which keeps rows across runs; new pks come from one synchronized
 * counter that clear() resets, and filters, field paths and sorting are evaluated in Java over the
 * stored objects rather than by a database query.
 */
public class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, MainEntityType> SUB_TYPES = new HashMap<>();
    private static long nextId = 900000000L;

    public static synchronized void clear() {
        TABLES.clear();
        nextId = 900000000L;
    }

    public static synchronized long newId() {
        return ++nextId;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored objects of an entity, in the order they were stored; read them, never change them. */
    public static Collection<DynamicObject> rows(String entity) {
        return table(entity).values();
    }

    /** The entities that have a table in the store. */
    public static Set<String> entities() {
        return new java.util.LinkedHashSet<>(TABLES.keySet());
    }

    public static DynamicObject find(String entity, Object pk) {
        Object key = BasedataProp.normalizePk(pk);
        return key == null ? null : table(entity).get(key);
    }

    /** A reference read for a caller: one copy per pk among the objects of one load. */
    public static DynamicObject resolve(String entity, Object pk, Map<String, DynamicObject> refCache) {
        String key = entity + "#" + pk;
        DynamicObject ref = refCache.get(key);
        if (ref == null) {
            DynamicObject stored = find(entity, pk);
            if (stored == null) {
                return null;
            }
            ref = copy(stored, null, refCache);
            refCache.put(key, ref);
        }
        return ref;
    }

    /** The stored objects that pass every filter. */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : rows(entity)) {
            if (matches(stored, filters, Collections.emptyMap())) {
                result.add(stored);
            }
        }
        return result;
    }

    public static boolean matches(DynamicObject stored, QFilter[] filters, Map<String, DynamicObject> rowContext) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(stored, rowContext)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Copies a stored object for a caller; with fields, only those (and the pk) are in its type. */
    public static DynamicObject copy(DynamicObject stored, Set<String> fields, Map<String, DynamicObject> refCache) {
        return copyAs(stored, fields == null ? stored.getDynamicObjectType() : subType(stored.getDynamicObjectType(), fields), refCache);
    }

    /** Copies a stored object into an object of the given type (such as a page's own type). */
    public static DynamicObject copyAs(DynamicObject stored, DynamicObjectType type, Map<String, DynamicObject> refCache) {
        DynamicObject copy = new DynamicObject(type);
        copy.setRefCache(refCache);
        copyValues(stored, copy, false);
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    private static MainEntityType subType(DynamicObjectType type, Set<String> fields) {
        String key = type.getName() + "|" + String.join(",", new java.util.TreeSet<>(fields));
        return SUB_TYPES.computeIfAbsent(key, k -> {
            MainEntityType sub = new MainEntityType(type.getName());
            if (type instanceof MainEntityType) {
                sub.setMeta(((MainEntityType) type).getMeta());
            }
            for (IDataEntityProperty p : type.getProperties()) {
                // A field of an entry, selected by its own name, brings its entry.
                if ("id".equals(p.getName()) || fields.contains(p.getName()) || p instanceof EntryProp
                        && fields.stream().anyMatch(f -> ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(f) != null)) {
                    sub.registerProperty(p);
                    if (p instanceof EntryProp && type instanceof MainEntityType) {
                        sub.addEntry((EntryProp) p, null);
                    }
                }
            }
            return sub;
        });
    }

    private static void copyValues(DynamicObject from, DynamicObject to, boolean toStore) {
        for (IDataEntityProperty p : to.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (!from.containsRaw(name)) {
                continue;
            }
            Object raw = from.getRaw(name);
            if (p instanceof EntryProp) {
                DynamicObjectCollection target = (DynamicObjectCollection) p.getValue(to);
                target.clear();
                for (DynamicObject row : (DynamicObjectCollection) raw) {
                    if (toStore && !(p instanceof MulBasedataProp) && BasedataProp.normalizePk(row.getPkValue()) == null) {
                        row.set("id", newId());
                    }
                    DynamicObject copy = new DynamicObject(((EntryProp) p).getDynamicCollectionItemPropertyType());
                    target.add(copy);
                    copyValues(row, copy, toStore);
                }
            } else if (p instanceof BasedataProp && raw instanceof DynamicObject) {
                to.putRaw(name, BasedataProp.normalizePk(((DynamicObject) raw).getPkValue()));
            } else {
                to.putRaw(name, raw);
            }
        }
    }

    /** Stores the object (a new pk where it has none, for it and its rows) and returns the pk. */
    public static synchronized Object save(DynamicObject obj) {
        if (BasedataProp.normalizePk(obj.getPkValue()) == null) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) p.getValue(obj);
                for (int i = 0; i < rows.size(); i++) {
                    rows.get(i).set("seq", i + 1);
                }
            }
        }
        MainEntityType full = EntityMetadataCache.getDataEntityType(obj.getDynamicObjectType().getName());
        DynamicObject stored = find(full.getName(), obj.getPkValue());
        if (stored == null || full == obj.getDynamicObjectType()) {
            stored = new DynamicObject(full);
        }
        copyValues(obj, stored, true);
        table(full.getName()).put(BasedataProp.normalizePk(obj.getPkValue()), stored);
        obj.getDataEntityState().setFromDatabase(true);
        return obj.getPkValue();
    }

    /**
     * Runs an operation declared in the entity's metadata on an object: sets the values it names
     * ("set"), then deletes ("delete": true) or stores the object unless "persist" is false.
     */
    public static void operate(String operateKey, DynamicObject obj) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(obj.getDynamicObjectType().getName());
        JSONObject ops = type.getMeta().getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(operateKey);
        if (op == null) {
            throw new IllegalArgumentException("The entity " + type.getName() + " has no operation " + operateKey);
        }
        JSONObject values = op.getJSONObject("set");
        if (values != null) {
            values.forEach(obj::set);
        }
        if (op.getBooleanValue("delete")) {
            delete(type.getName(), obj.getPkValue());
        } else if (!Boolean.FALSE.equals(op.getBoolean("persist"))) {
            save(obj);
        }
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(BasedataProp.normalizePk(pk));
    }

    /** Builds an object from a script row (references by pk, dates as yyyy-MM-dd, entries as lists) and stores it. */
    public static DynamicObject seed(String entity, JSONObject row) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(obj, row);
        save(obj);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (String key : row.keySet()) {
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(key);
            if (p == null) {
                throw new IllegalArgumentException("The entity " + obj.getDynamicObjectType().getName() + " has no field " + key);
            }
            Object value = row.get(key);
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) p.getValue(obj);
                for (Object r : (JSONArray) value) {
                    fill(rows.addNew(), (JSONObject) r);
                }
            } else {
                p.setValue(obj, value instanceof JSONArray ? ((JSONArray) value).toArray() : value);
            }
        }
    }

    /**
     * The values at a path of a stored object: "org" gives the pk, "org.number" walks the reference,
     * an entry gives one value per row (or the row the context names).
     */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> rowContext) {
        List<Object> current = new ArrayList<>();
        current.add(obj);
        String[] segments = path.trim().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            boolean last = i == segments.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                walk((DynamicObject) o, segments[i], last, rowContext, next);
            }
            current = next;
        }
        return current;
    }

    private static void walk(DynamicObject o, String segment, boolean last, Map<String, DynamicObject> rowContext, List<Object> next) {
        IDataEntityProperty p = o.getDynamicObjectType().getProperty(segment);
        if (p == null && segment.endsWith("_id")) {
            p = o.getDynamicObjectType().getProperty(segment.substring(0, segment.length() - 3));
            if (p instanceof BasedataProp) {
                next.add(pkOf(o.getRaw(p.getName())));
                return;
            }
        }
        for (IDataEntityProperty q : o.getDynamicObjectType().getProperties()) {
            if (p == null && q.getName().equalsIgnoreCase(segment)) {
                p = q; // field names in a query are not case-sensitive, as in the database
            }
        }
        if (p == null) {
            throw new IllegalArgumentException("The entity " + o.getDynamicObjectType().getName() + " has no field " + segment);
        }
        if (p instanceof MulBasedataProp) {
            for (DynamicObject row : (DynamicObjectCollection) p.getValue(o)) {
                next.add(last ? pkOf(row.getRaw("fbasedataid")) : row);
            }
        } else if (p instanceof EntryProp) {
            DynamicObject only = rowContext.get(segment);
            if (only != null) {
                next.add(only);
            } else {
                next.addAll((DynamicObjectCollection) p.getValue(o));
            }
        } else if (p instanceof BasedataProp) {
            Object pk = pkOf(o.getRaw(p.getName()));
            if (last) {
                next.add(pk);
            } else {
                String entity = ((BasedataProp) p).getBaseEntityId(o);
                DynamicObject ref = entity == null ? null : find(entity, pk);
                if (ref == null && o.getRaw(p.getName()) instanceof DynamicObject) {
                    ref = (DynamicObject) o.getRaw(p.getName());
                }
                if (ref != null) {
                    next.add(ref);
                } else {
                    next.add(null);
                }
            }
        } else {
            next.add(p.getValue(o));
        }
    }

    private static Object pkOf(Object raw) {
        return raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
    }

    /**
     * Flat rows of a query: one column per selected path ("a.b", "a.b as c" or "a.b c"); a path into an
     * entry gives one row per entry row.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String alias = parts.length == 3 ? parts[2] : parts.length == 2 ? parts[1] : parts[0];
            columns.add(new String[] {parts[0], alias});
            if (rowType.getProperty(alias) == null) {
                DynamicProperty column = new DynamicProperty(alias);
                column.setParent(rowType);
                rowType.registerProperty(column);
            }
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String entry = null;
        for (String[] column : columns) {
            String head = column[0].split("\\.")[0];
            if (type.getProperty(head) instanceof EntryProp && !(type.getProperty(head) instanceof MulBasedataProp)) {
                entry = head;
                break;
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject stored : rows(entity)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll((DynamicObjectCollection) type.getProperty(entry).getValue(stored));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> context = entryRow == null ? Collections.emptyMap() : Collections.singletonMap(entry, entryRow);
                if (!matches(stored, filters, context)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] column : columns) {
                    List<Object> values = values(stored, column[0], context);
                    row.putRaw(column[1], values.isEmpty() ? null : values.get(0));
                }
                result.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sort(result, orderBy);
        }
        return result;
    }

    /** Sorts query rows or loaded objects by "a, b desc". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        String[] keys = orderBy.split(",");
        rows.sort((x, y) -> {
            for (String key : keys) {
                String[] parts = key.trim().split("\\s+");
                Integer c = QFilter.compare(valueOf(x, parts[0]), valueOf(y, parts[0]));
                int r = c == null ? 0 : c;
                if (r != 0) {
                    return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -r : r;
                }
            }
            return 0;
        });
    }

    private static Object valueOf(DynamicObject row, String path) {
        Object v = row.get(path);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Numbers compare as numbers: a helper for the services. */
    public static BigDecimal toDecimal(Object v) {
        return v == null ? null : new BigDecimal(v.toString());
    }
}
