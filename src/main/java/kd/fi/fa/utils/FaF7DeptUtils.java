/*
 * Narrows organisation and department pickers on fixed-asset forms and fills a department from a
 * person. The department and org pickers append a filter to the list shown by the F7 event. The
 * person lookup walks the person's departments and sets the first one that passes the asset-unit
 * check.
 */
package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;

/** 部门 F7 工具 */
public class FaF7DeptUtils {

    /** 部门 F7 只列出资产组织（未选资产组织时为核算组织）下的部门 */
    public static void beforeDeptSelect(BeforeF7SelectEvent evt, DynamicObject org, DynamicObject assetUnit) {
        // The asset unit takes precedence; the accounting org is only the fallback, and with
        // neither the list stays unfiltered.
        DynamicObject unit = assetUnit != null ? assetUnit : org;
        if (unit == null) {
            return;
        }
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("org", "=", unit.getPkValue()));
    }

    /** 核算组织 F7 只列出单据资产组织委托的核算组织；未选资产组织时不限 */
    public static void orgDelegateAssetUnit(BeforeF7SelectEvent evt, IDataModel model) {
        // Reads the form's "assetunit" field directly, so the form must have that field.
        DynamicObject assetUnit = (DynamicObject) model.getValue("assetunit");
        if (assetUnit == null) {
            return;
        }
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", OrgUnitServiceHelper.getFromOrgs("09", (Long) assetUnit.getPkValue(), "10", true)));
    }

    /** 按人员带出部门：取人员所属部门中第一个在资产组织下可用的部门 */
    public static void getUseDeptByUsePerson(IDataModel model, DynamicObject person, DynamicObject org, String deptField, Long assetUnitId) {
        // The asset unit is loaded by id from bos_org before the loop, then handed with the org to
        // each department check.
        DynamicObject assetUnit = BusinessDataServiceHelper.loadSingle(assetUnitId, "bos_org");
        for (Long dept : UserServiceHelper.getDepartments((Long) person.getPkValue())) {
            // Departments are tried in the order getDepartments returns them; the first to pass is
            // set, and when none passes the field keeps its current value.
            if (FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, dept)) {
                model.setValue(deptField, dept);
                return;
            }
        }
    }

    /** 基础资料 F7 只能单选 */
    public static void setBaseDataSingleSelect(BasedataEdit edit) {
        // Each call registers one more listener on the edit, so calling it twice runs the switch
        // twice per selection.
        edit.addBeforeF7SelectListener(evt -> ((ListShowParameter) evt.getFormShowParameter()).setMultiSelect(false));
    }
}
