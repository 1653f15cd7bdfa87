// Stand-in for the platform: hears clicks on the items of a toolbar.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent evt);
}
