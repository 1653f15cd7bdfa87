// Stand-in for the platform: a collapsible panel.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class AdvContainer extends Control {
    public void setCollapse(boolean collapse) {
        show("collapse " + getKey() + ": " + collapse);
    }
}
