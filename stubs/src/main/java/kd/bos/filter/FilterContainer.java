// Stand-in for the platform: the filter container of a list, for the form it lists.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private final String billFormId;

    public FilterContainer(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
