/*
 * Restricts which organisations a fixed-asset form may use. One method seeds an empty org field
 * from the org id cached on the parent page, but only if the user has both permission and an asset
 * book there. The other narrows the asset-unit picker to the units the user is permitted for the
 * entity.
 */
package kd.fi.fa.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaPermissionUtils;

/** 单据组织权限工具 */
public class FaFormPermissionUtil {

    /** 父页面缓存的所选核算组织 */
    private static final String PAGECACHE_ORG_ID = "pagecache.orgId";

    /**
     * 单据尚未选组织时，取父页面缓存的所选核算组织作为默认组织；
     * 该组织须是当前用户在该单据上有权限、且有资产账簿的组织。
     */
    public static void selectDefaultOrg(IDataModel model, IPageCache parentPageCache, String entityId) {
        // A missing parent page cache is treated like a cache without the key.
        String orgId = parentPageCache == null ? null : parentPageCache.get(PAGECACHE_ORG_ID);
        // An org the user already chose is never overwritten.
        if (orgId == null || model.getValue("org") != null) {
            return;
        }
        // The cached text must be a numeric id; Long.valueOf throws on anything else.
        if (FaPermissionUtils.getAllBookAndPermissionOrgsV2(null, entityId).contains(Long.valueOf(orgId))) {
            model.setValue("org", Long.valueOf(orgId));
        }
    }

    /** 资产组织 F7 只列出当前用户对该单据有权限的资产组织 */
    public static void beforeAssetUnitSelectV2(String pageId, BeforeF7SelectEvent evt, String entityId) {
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", FaPermissionUtils.getAllPermissionAsseUnitsV2(pageId, entityId)));
    }
}
