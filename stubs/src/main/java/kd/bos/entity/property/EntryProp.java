// Stand-in for the platform: an entry (a collection of rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private DynamicObjectType itemType;
    /** Rows a new object starts with. */
    private int defaultRows;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setDynamicCollectionItemPropertyType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public int getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }

    protected DynamicObjectCollection newCollection(DynamicObject dataEntity) {
        return new DynamicObjectCollection(itemType, dataEntity);
    }

    @Override
    public Object getValue(DynamicObject dataEntity) {
        Object rows = dataEntity.getRaw(getName());
        if (rows == null) {
            rows = newCollection(dataEntity);
            dataEntity.putRaw(getName(), rows);
        }
        return rows;
    }

    @Override
    public void setValue(DynamicObject dataEntity, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) getValue(dataEntity);
        rows.clear();
        if (value != null) {
            for (Object row : (Iterable<?>) value) {
                rows.add((DynamicObject) row);
            }
        }
    }
}
