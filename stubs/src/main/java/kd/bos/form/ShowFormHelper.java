// Stand-in for the platform: builds the parameter that opens a list of an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityId);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
