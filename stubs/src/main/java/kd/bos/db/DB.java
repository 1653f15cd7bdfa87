// Stand-in for the platform's SQL access: runs the statement shape the module holds,
// "UPDATE table SET column = ? WHERE column = ?", on the in-memory store; tables and columns map to
// entities and fields through "table" and "columns" in the entity metadata.
package kd.bos.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DB {
    private static final Pattern UPDATE = Pattern.compile("update\\s+(\\w+)\\s+set\\s+(\\w+)\\s*=\\s*\\?\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*",
            Pattern.CASE_INSENSITIVE);

    /** Runs the statement and returns the number of rows it changed. */
    public static int execute(DBRoute route, String sql, Object[] params) {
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
}
