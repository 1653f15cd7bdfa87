// Stand-in for the platform: the runtime metadata of an entity, its fields found by key.
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class EntityMetadata {
    private final MainEntityType type;

    public EntityMetadata(MainEntityType type) {
        this.type = type;
    }

    /** A field of the header or of an entry, null when the entity has none. */
    public IDataEntityProperty getItemByKey(String key) {
        return type.findProperty(key);
    }
}
