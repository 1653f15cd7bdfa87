// Stand-in for the platform: a field of a form's entity, with its default value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private Object defValue;

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
