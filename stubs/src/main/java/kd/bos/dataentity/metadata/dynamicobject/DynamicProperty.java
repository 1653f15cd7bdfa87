// Stand-in for the platform: a plain property that keeps its value in the object as it is set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private String name;
    private LocaleString displayName;
    private DynamicObjectType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The value an object holds before anything is set. */
    public Object getDefaultValue() {
        return null;
    }

    /** Turns a value given by a caller into the value kept for this property. */
    public Object convert(Object value) {
        return value instanceof Enum ? value.toString() : value;
    }

    @Override
    public Object getValue(DynamicObject dataEntity) {
        return dataEntity.containsRaw(name) ? dataEntity.getRaw(name) : getDefaultValue();
    }

    @Override
    public void setValue(DynamicObject dataEntity, Object value) {
        dataEntity.putRaw(name, convert(value));
    }
}
