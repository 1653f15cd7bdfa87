// Stand-in for the platform: the base of list plug-ins; the list calls these methods besides the form events.
package kd.bos.list.plugin;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
    }
}
