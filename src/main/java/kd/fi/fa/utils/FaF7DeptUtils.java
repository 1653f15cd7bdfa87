package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** 部门 F7 工具 */
public class FaF7DeptUtils {

    /** 部门 F7 只列出资产组织（未选资产组织时为核算组织）下的部门 */
    public static void beforeDeptSelect(BeforeF7SelectEvent evt, DynamicObject org, DynamicObject assetUnit) {
        DynamicObject unit = assetUnit != null ? assetUnit : org;
        if (unit == null) {
            return;
        }
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("org", "=", unit.getPkValue()));
    }

    /** 基础资料 F7 只能单选 */
    public static void setBaseDataSingleSelect(BasedataEdit edit) {
        edit.addBeforeF7SelectListener(evt -> ((ListShowParameter) evt.getFormShowParameter()).setMultiSelect(false));
    }
}
