// Stand-in for the platform: the editor of a date field and the range it allows.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMinDate(Date date) {
        show("minDate " + getKey() + ": " + (date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date)));
    }

    public void setMaxDate(Date date) {
        show("maxDate " + getKey() + ": " + (date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date)));
    }
}
