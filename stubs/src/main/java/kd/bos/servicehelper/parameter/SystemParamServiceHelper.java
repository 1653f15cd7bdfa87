// Stand-in for the platform's system parameters: values are seeded bos_sysparam rows (org, key, value).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    /** The parameter's text for the org, or null when it is not set. */
    public static String getParameter(long orgId, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_sysparam", "value",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("key", "=", key)});
        return row == null ? null : row.getString("value");
    }
}
