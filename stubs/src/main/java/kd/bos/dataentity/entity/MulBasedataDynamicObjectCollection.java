// Stand-in for the platform: the rows of a multi-select base data field; each row's fbasedataid is one value.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        super(type, parent);
    }
}
