// Stand-in for the platform: a field of a form's entity, with its default value.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private Object defValue;

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** A field never set reads as its metadata default (defaults such as "$org" are the model's). */
    @Override
    public Object getValue(DynamicObject dataEntity) {
        if (!dataEntity.containsRaw(getName()) && defValue != null && !defValue.toString().startsWith("$")) {
            return convert(defValue);
        }
        return super.getValue(dataEntity);
    }
}
