// Stand-in for the platform: a reference whose entity is named by another field of the same object.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    @Override
    public String getBaseEntityId(DynamicObject dataEntity) {
        String entity = dataEntity.getString(typePropName);
        return entity == null || entity.isEmpty() ? null : entity;
    }
}
