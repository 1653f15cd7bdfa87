// Stand-in for the platform's base data control: base data in the store carry no org assignment, so
// every record of the entity is visible to every org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The records of the base data entity that the org may use. */
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        return new QFilter("id", "is not null", null);
    }
}
