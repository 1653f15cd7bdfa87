// Stand-in for the platform: a check box field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return getDefValue() != null && (Boolean) convert(getDefValue());
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
