// Stand-in for the platform: reads whole objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> stored = DataStore.select(entity, filters);
        Set<String> selected = fieldSet(fields);
        Map<String, DynamicObject> refCache = new HashMap<>();
        List<DynamicObject> result = new java.util.ArrayList<>();
        for (DynamicObject s : stored) {
            result.add(DataStore.copy(s, selected, refCache));
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            DataStore.sort(result, orderBy);
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Map<String, DynamicObject> refCache = new HashMap<>();
        return Arrays.stream(pks).map(pk -> DataStore.find(type.getName(), pk)).filter(s -> s != null)
                .map(s -> DataStore.copy(s, null, refCache)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject stored = DataStore.find(entity, pk);
        return stored == null ? null : DataStore.copy(stored, null, new HashMap<>());
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        DynamicObject stored = DataStore.find(entity, pk);
        return stored == null ? null : DataStore.copy(stored, fieldSet(fields), new HashMap<>());
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] found = load(entity, fields, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        // Unlike the platform, which can answer this from its cache, this stub reads the in-memory
        // store on every call, so a value saved since the last read is always seen.
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity, fields);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /**
     * No cache here either: each call loads from the store again and keys the results by primary
     * key in load order, so an object whose key was already seen replaces the earlier one.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, fields, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(pks, EntityMetadataCache.getDataEntityType(entity))) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** The top-level fields a field list names; null means every field. */
    private static Set<String> fieldSet(String fields) {
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            return null;
        }
        Set<String> names = new LinkedHashSet<>();
        for (String field : fields.split(",")) {
            String name = field.trim().split("\\s+")[0].split("\\.")[0];
            if (!name.isEmpty()) {
                names.add(name.endsWith("_id") ? name.substring(0, name.length() - 3) : name);
            }
        }
        return names;
    }
}
