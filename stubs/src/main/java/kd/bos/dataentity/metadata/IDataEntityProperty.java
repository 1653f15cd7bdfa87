// Stand-in for the platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    DynamicObjectType getParent();

    Object getValue(DynamicObject dataEntity);

    void setValue(DynamicObject dataEntity, Object value);
}
