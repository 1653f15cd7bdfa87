// Stand-in for the platform: a multi-select base data field; its rows hold fbasedataid.
package kd.bos.entity.property;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class MulBasedataProp extends EntryProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    protected DynamicObjectCollection newCollection(DynamicObject dataEntity) {
        return new MulBasedataDynamicObjectCollection(getDynamicCollectionItemPropertyType(), dataEntity);
    }

    /** Takes pks, objects, rows holding fbasedataid, or an array of them. */
    @Override
    public void setValue(DynamicObject dataEntity, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) getValue(dataEntity);
        if (value == rows) {
            return;
        }
        Iterable<?> values = value == null ? java.util.Collections.emptyList()
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Iterable<?>) value;
        java.util.List<Object> items = new java.util.ArrayList<>();
        values.forEach(items::add);
        rows.clear();
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                item = ((DynamicObject) item).get("fbasedataid");
            }
            if (BasedataProp.normalizePk(item) != null) {
                rows.addNew().set("fbasedataid", item);
            }
        }
    }
}
