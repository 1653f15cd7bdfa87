// Stand-in for the platform: a decimal field with its scale; an empty value is 0.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private int scale = 10;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
    }
}
