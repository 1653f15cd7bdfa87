// Stand-in for the platform: a control of a form; what it changes on the client shows as a line of the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /** Writes what the user would see change. */
    protected void show(String line) {
        view.showLine(line);
    }
}
