package kd.fi.fa.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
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
        String orgId = parentPageCache == null ? null : parentPageCache.get(PAGECACHE_ORG_ID);
        if (orgId == null || model.getValue("org") != null) {
            return;
        }
        if (FaPermissionUtils.getAllBookAndPermissionOrgsV2(null, entityId).contains(Long.valueOf(orgId))) {
            model.setValue("org", Long.valueOf(orgId));
        }
    }
}
