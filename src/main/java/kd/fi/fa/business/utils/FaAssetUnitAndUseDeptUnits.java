/*
 * Checks a use department against its asset org, and reads the department-sharing system parameter
 * of an org.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 资产组织与使用部门的关系 */
public class FaAssetUnitAndUseDeptUnits {

    /** 使用部门是否属于资产组织（未选资产组织时为核算组织）；未填部门视为可用 */
    public static boolean checkUseDeptByAssetUnit(DynamicObject org, DynamicObject assetUnit, Long useDeptId) {
        // Null and 0 both count as no department.
        if (useDeptId == null || useDeptId == 0L) {
            return true;
        }
        DynamicObject unit = assetUnit != null ? assetUnit : org;
        // True only when a bos_adminorg record has this id and belongs to the chosen unit; with
        // neither unit given the answer is false.
        return unit != null && QueryServiceHelper.exists("bos_adminorg",
                new QFilter[] {new QFilter("id", "=", useDeptId), new QFilter("org", "=", unit.getPkValue())});
    }

    /** 组织的部门是否已共享到责任中心（组织参数 isdeptsharing）；共享时成本中心不限于本核算组织 */
    public static boolean checkDepartSharing(DynamicObject org) {
        // The cast assumes the org's primary key is a Long.
        return org != null && checkDepartSharingByOrgId((Long) org.getPkValue());
    }

    /** 同 checkDepartSharing，按组织 id */
    public static boolean checkDepartSharingByOrgId(Long orgId) {
        return SystemParamHelper.getBooleanParam("isdeptsharing", orgId, false);
    }
}
