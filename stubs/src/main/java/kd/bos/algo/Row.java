// Stand-in for the platform: one row of a data set, its values by column name.
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String column) {
        Object v = values.get(column.toLowerCase());
        return v == null ? null : ((Number) v).longValue();
    }
}
