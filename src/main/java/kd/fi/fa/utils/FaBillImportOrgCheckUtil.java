/*
 * Keeps back imported rows whose organisation, given by number, is not one the current user may
 * use for the target entity under the given org view. The permitted ids are fetched once. Each
 * source row's org number is then resolved to a bos_org id and checked against them. A failing row
 * gets a cancel message at its own index; rows without an org number pass untouched.
 */
package kd.fi.fa.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;

/** 单据引入时的组织校验 */
public class FaBillImportOrgCheckUtil {

    /**
     * 各引入单据的组织字段（按编码）须是该组织视图（如 "09" 资产组织、"10" 核算组织）下当前用户对该单据有权限的组织，
     * 否则不引入该单据；未填组织的留给单据自身校验。
     */
    @SuppressWarnings("unchecked")
    public static void checkOrgPermission(String pageId, InitImportDataEventArgs e, String entityId, String orgField, String viewType) {
        List<Long> permitted = FaPermissionUtils.getPermissionOrgsByView(entityId, viewType);
        List<Map<String, Object>> sources = e.getSourceDataList();
        for (int i = 0; i < sources.size(); i++) {
            Object org = sources.get(i).get(orgField);
            // The org cell must be a map holding a "number" key; a plain value or a map without it
            // counts as no number and the row is skipped.
            Object number = org instanceof Map ? ((Map<String, Object>) org).get("number") : null;
            if (number == null) {
                continue;
            }
            DynamicObject found = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] {new QFilter("number", "=", number)});
            if (found == null || !permitted.contains(found.getLong("id"))) {
                // Index i is the row's position in getSourceDataList, so the message is tied to
                // that import row; an unknown number and a missing permission share one message.
                e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("组织【%s】不存在或没有该单据的权限。",
                        "FaBillImportOrgCheckUtil_0", "fi-fa-formplugin"), number));
            }
        }
    }
}
