// Stand-in for the platform: a long integer field (ids among them).
package kd.bos.entity.property;

import java.math.BigDecimal;

public class LongProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
    }
}
