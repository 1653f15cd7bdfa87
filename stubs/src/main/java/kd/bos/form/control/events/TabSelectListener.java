// Stand-in for the platform: hears that a tab was selected.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
