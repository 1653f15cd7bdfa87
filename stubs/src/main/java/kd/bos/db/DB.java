// Stand-in for the platform's SQL access: runs the statement shapes the module holds on the in-memory
// store, "UPDATE table SET column = ? WHERE column = ?" and "SELECT cols FROM table WHERE c IN (?, ...)
// AND c = ?"; tables and columns map to entities and fields through "table" and "columns" (column ->
// field) in the entity metadata.
package kd.bos.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Columns map to fields through the owning entity's columns object, and rows come from DataStore.
 */
public class DB {
    private static final Pattern UPDATE = Pattern.compile("update\\s+(\\w+)\\s+set\\s+(\\w+)\\s*=\\s*\\?\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*",
            Pattern.CASE_INSENSITIVE);

    /** Runs the statement and returns the number of rows it changed. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        // Only the single UPDATE shape runs, setting params[0] where the column equals params[1].
        // Any other SQL throws, and the route is ignored.
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported SQL: " + sql);
        }
        for (String entity : DataStore.entities()) {
            JSONObject meta = EntityMetadataCache.getDataEntityType(entity).getMeta();
            if (!m.group(1).equalsIgnoreCase(meta.getString("table"))) {
                continue;
            }
            JSONObject columns = meta.getJSONObject("columns");
            String setField = columns.getString(m.group(2).toLowerCase());
            int count = 0;
            for (DynamicObject stored : DataStore.select(entity, new QFilter[] {new QFilter(columns.getString(m.group(3).toLowerCase()), "=", params[1])})) {
                stored.set(setField, params[0]);
                count++;
            }
            return count;
        }
        return 0;
    }

    private static final Pattern TOKENS = Pattern.compile("\\w+|\\?|[(),=]");

    /**
     * algoKey and route are ignored, the table must be t_ plus the entity id, and only IN lists
     * and single comparisons joined by AND are read.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKENS.matcher(sql.getSql());
        while (m.find()) {
            tokens.add(m.group().toLowerCase());
        }
        Iterator<Object> params = sql.getParams().iterator();
        int from = tokens.indexOf("from");
        String table = tokens.get(from + 1);
        // The entity of table t_xxx is xxx; its metadata must name that table.
        MainEntityType type = EntityMetadataCache.getDataEntityType(table.substring(2));
        if (!table.equalsIgnoreCase(type.getMeta().getString("table"))) {
            throw new IllegalArgumentException("No entity for the table " + table);
        }
        JSONObject columns = type.getMeta().getJSONObject("columns");
        List<String> selected = tokens.subList(1, from).stream().filter(t -> !",".equals(t)).toList();
        List<QFilter> filters = new ArrayList<>();
        for (int i = tokens.indexOf("where") + 1; i < tokens.size(); i++) {
            String column = tokens.get(i);
            if ("and".equals(column)) {
                continue;
            }
            if ("in".equals(tokens.get(i + 1))) {
                List<Object> values = new ArrayList<>();
                for (i += 2; !")".equals(tokens.get(i)); i++) {
                    if ("?".equals(tokens.get(i))) {
                        values.add(params.next());
                    }
                }
                filters.add(new QFilter(columns.getString(column), "in", values));
            } else {
                filters.add(new QFilter(columns.getString(column), tokens.get(i + 1), params.next()));
                i += 2;
            }
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject stored : DataStore.select(type.getName(), filters.toArray(new QFilter[0]))) {
            Map<String, Object> values = new HashMap<>();
            for (String column : selected) {
                values.put(column, DataStore.values(stored, columns.getString(column), Map.of()).get(0));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
