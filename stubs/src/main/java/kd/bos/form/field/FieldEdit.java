// Stand-in for the platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setCaption(LocaleString caption) {
        show("caption " + getKey() + ": " + caption);
    }
}
