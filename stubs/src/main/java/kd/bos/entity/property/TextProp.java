// Stand-in for the platform: a text field; empty text is "".
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value == null ? "" : value.toString();
    }
}
