// Stand-in for the platform: an item a combo or a filter column offers.
package kd.bos.form.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements Serializable {
    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }
}
