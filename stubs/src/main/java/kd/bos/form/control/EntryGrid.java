// Stand-in for the platform: the grid of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void setColumnProperty(String column, String property, Object value) {
        show("column " + getKey() + "." + column + " " + property + ": " + (value instanceof String ? value : JSON.toJSONString(value)));
    }
}
