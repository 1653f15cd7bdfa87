// Stand-in for the platform: a date field; values are kept as timestamps, text as yyyy-MM-dd.
package kd.bos.entity.property;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateProp extends FieldProp {
    @Override
    public Object convert(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        if (value instanceof Date) {
            return value instanceof Timestamp ? value : new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        try {
            return new Timestamp(new SimpleDateFormat("yyyy-MM-dd").parse(value.toString().trim()).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + value);
        }
    }
}
