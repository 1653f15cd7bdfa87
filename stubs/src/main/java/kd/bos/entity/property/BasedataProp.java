// Stand-in for the platform: a reference to a base data object, kept as its pk and read as the object.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The entity the reference points to in this object. */
    public String getBaseEntityId(DynamicObject dataEntity) {
        return baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public DynamicObjectType getComplexType(String entityId) {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /** A pk as the store keeps it: numbers as Long, no value as null. */
    public static Object normalizePk(Object pk) {
        if (pk instanceof DynamicObject) {
            return pk;
        }
        if (pk == null) {
            return null;
        }
        String text = pk.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        if (pk instanceof Number || text.matches("-?\\d+")) {
            return new BigDecimal(text).longValue();
        }
        return text;
    }

    @Override
    public Object convert(Object value) {
        return normalizePk(value);
    }

    @Override
    public Object getValue(DynamicObject dataEntity) {
        Object raw = dataEntity.getRaw(getName());
        if (raw == null || raw instanceof DynamicObject) {
            return raw;
        }
        String entity = getBaseEntityId(dataEntity);
        DynamicObject ref = entity == null ? null : DataStore.resolve(entity, raw, dataEntity.getRefCache());
        if (ref != null) {
            dataEntity.putRaw(getName(), ref);
        }
        return ref;
    }
}
