// Stand-in for the platform: flat query rows computed from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Answers every query from the in-memory DataStore. The top overload trims rows after ordering,
 * and a negative top keeps every row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return DataStore.query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return DataStore.query(entity, fields, filters, orderBy);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = DataStore.query(entity, fields, filters, orderBy);
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(entity, fields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.select(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.find(entity, pk) != null;
    }
}
