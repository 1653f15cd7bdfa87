// Stand-in for the platform's metadata reader: form and entity metadata from the metadata files.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    /** The metadata id of a form or entity number: the number itself here; null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.exists(number) ? number : null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return category == MetaCategory.Form ? new FormMetadata() : new EntityMetadata(EntityMetadataCache.getDataEntityType(id));
    }
}
