/*
 * Builds the org lists a user may pick on asset pages: each list starts from the orgs the
 * permission service grants the current user for an entity and permission item, then keeps only
 * those that own an asset book (optionally an enabled one) or belong to an org view. The results
 * feed combo items and the default org choice.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.common.util.ContextUtil;

/** 固定资产组织权限工具 */
public class FaPermissionUtils {

    /** 查看权限项 */
    private static final String VIEW_PERM_ITEM = "47156aff000000ac";

    /** 当前用户有查看权限、且有启用账簿的核算组织 */
    public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String entityId) {
        return getAllEnableBookAndPermissionOrgsV2(pageId, entityId, VIEW_PERM_ITEM);
    }

    /** 当前用户有查看权限、且有资产账簿的核算组织 */
    public static List<Long> getAllBookAndPermissionOrgsV2(String pageId, String entityId) {
        return permittedOrgsWithBook(entityId, VIEW_PERM_ITEM, new QFilter[0]);
    }

    /** 当前用户有查看权限、且有资产账簿的核算组织，作为过滤下拉项（值为组织 id，显示组织名称） */
    public static List<ComboItem> getAllBookAndPermissionOrgsCombos(String entityId) {
        List<Long> orgIds = getAllBookAndPermissionOrgsV2(null, entityId);
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[] {new QFilter("id", "in", orgIds)})) {
            // The item value is the org id as text, which getDefaultOrgId later parses back with
            // Long.valueOf.
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    /** 默认核算组织：当前组织在列表中时取当前组织，否则取第一个，列表为空时为 null */
    public static Long getDefaultAcctOrg(List<Long> orgIds) {
        // Null and empty lists both give null.
        if (orgIds == null || orgIds.isEmpty()) {
            return null;
        }
        long current = RequestContext.get().getOrgId();
        // Example: orgs [5, 7] with current org 7 gives 7; with current org 9 gives 5.
        return orgIds.contains(current) ? current : orgIds.get(0);
    }

    /** 当前用户有该权限项、且有启用账簿的核算组织 */
    public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String entityId, String permItemId) {
        // Only books whose enable field is 1 count.
        return permittedOrgsWithBook(entityId, permItemId, new QFilter[] {new QFilter("enable", "=", "1")});
    }

    /** 组织在该视图（"10" 核算、"09" 资产）中是否为叶子节点；组织只有一套上下级，各视图共用其叶子标识 */
    public static boolean checkOrgIsLeaf(Long orgId, String viewType) {
        // The answer rests only on the org's isleaf flag; viewType does not enter the query.
        return QueryServiceHelper.exists("bos_org", new QFilter[] {new QFilter("id", "=", orgId), new QFilter("isleaf", "=", true)});
    }

    private static List<Long> permittedOrgsWithBook(String entityId, String permItemId, QFilter[] bookFilters) {
        // A set of book-owning orgs keeps the membership test cheap.
        Set<Long> bookOrgs = QueryServiceHelper.query("fa_assetbook", "org", bookFilters)
                .stream().map(row -> row.getLong("org")).collect(Collectors.toSet());
        List<Long> orgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), entityId, permItemId);
        // Keeps the permission service's order, dropping orgs without a matching book.
        return orgs.stream().filter(bookOrgs::contains).collect(Collectors.toList());
    }

    /** 当前用户对该单据有查看权限的资产组织 */
    public static List<Long> getAllPermissionAsseUnitsV2(String pageId, String entityId) {
        return getPermissionOrgsByView(entityId, "09");
    }

    /** 当前用户对该单据有查看权限、且属于该组织视图（"09" 资产组织、"10" 核算组织）的组织 */
    public static List<Long> getPermissionOrgsByView(String entityId, String viewType) {
        List<Long> viewOrgs = OrgUnitServiceHelper.getOrgsOfViewType(viewType);
        List<Long> orgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), entityId, VIEW_PERM_ITEM);
        // Same filtering as for books, but membership in the org view decides.
        return orgs.stream().filter(viewOrgs::contains).collect(Collectors.toList());
    }
}
