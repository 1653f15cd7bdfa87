/*
 * Reads one org's default change mode for one bill entity from fa_changemodeconf.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 变动方式配置：各核算组织为各单据配置的默认变动方式（fa_changemodeconf） */
public class FaChangeModeConfUtil {

    /** 组织在该单据上配置的默认变动方式主键，没有配置时为 null */
    public static Object getChangeModeDefaultValue(Long orgId, String entityId) {
        DynamicObject conf = QueryServiceHelper.queryOne("fa_changemodeconf", "changemode",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bizobject", "=", entityId)});
        // Returns the raw changemode value of the query row, or null when no row matches the org
        // and entity.
        return conf == null ? null : conf.get("changemode");
    }
}
