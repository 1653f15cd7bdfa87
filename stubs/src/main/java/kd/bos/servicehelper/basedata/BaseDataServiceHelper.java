// Stand-in for the platform's base data control: the base data an org may use are those it created,
// or all of them where the entity records no creating org (createorg).
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") == null) {
            return new QFilter("id", "is not null", null);
        }
        return new QFilter("createorg", "=", orgId);
    }
}
