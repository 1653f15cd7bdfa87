// Stand-in for the platform: the grid of an entry.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

public class EntryGrid extends Control {
    public void setColumnProperty(String column, String property, Object value) {
        show("column " + getKey() + "." + column + " " + property + ": " + (value instanceof String ? value : JSON.toJSONString(value)));
    }
}
