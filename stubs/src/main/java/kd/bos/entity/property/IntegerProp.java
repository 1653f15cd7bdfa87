// Stand-in for the platform: an integer field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class IntegerProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(value.toString().trim()).intValue();
    }
}
