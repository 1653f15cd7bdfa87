package kd.fi.fa.utils;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaPermissionUtils;

/** 表单组织权限工具 */
public class FaFormPermissionUtil {

    /** 资产组织 F7 只列出当前用户对该单据有权限的资产组织 */
    public static void beforeAssetUnitSelectV2(String pageId, BeforeF7SelectEvent evt, String entityId) {
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", FaPermissionUtils.getAllPermissionAsseUnitsV2(pageId, entityId)));
    }
}
