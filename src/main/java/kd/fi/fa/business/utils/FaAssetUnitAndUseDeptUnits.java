package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 资产组织与使用部门的关系 */
public class FaAssetUnitAndUseDeptUnits {

    /** 使用部门是否属于资产组织（未选资产组织时为核算组织）；未填部门视为可用 */
    public static boolean checkUseDeptByAssetUnit(DynamicObject org, DynamicObject assetUnit, Long useDeptId) {
        if (useDeptId == null || useDeptId == 0L) {
            return true;
        }
        DynamicObject unit = assetUnit != null ? assetUnit : org;
        return unit != null && QueryServiceHelper.exists("bos_adminorg",
                new QFilter[] {new QFilter("id", "=", useDeptId), new QFilter("org", "=", unit.getPkValue())});
    }
}
