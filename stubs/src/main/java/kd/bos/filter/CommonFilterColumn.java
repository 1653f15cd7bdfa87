// Stand-in for the platform: a common filter column, with the items it offers and its default value.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private String defaultValue;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
