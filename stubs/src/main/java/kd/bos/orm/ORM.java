// Stand-in for the platform's object factory: new objects of a type.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }
}
