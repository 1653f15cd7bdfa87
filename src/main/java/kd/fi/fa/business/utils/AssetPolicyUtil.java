/*
 * Resolves which asset policy applies to a category: getByBookAndCat finds the book's depreciation
 * system, getAssetPolicyInfoByDepreSystemIds lists that system's policy rows paired with category
 * long numbers, and getByAssetPolicyInfoAndCateLongNumber picks the row whose long number is the
 * longest prefix of the category's.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Tuple;

/** 资产政策（折旧制度中按资产类别设置的折旧政策）工具 */
public class AssetPolicyUtil {

    /**
     * 账簿折旧制度中适用于该资产类别的资产政策分录；账簿、折旧制度、类别不存在或无匹配分录时为 null。
     */
    public static DynamicObject getByBookAndCat(Long bookId, Long catId) {
        DynamicObject book = BusinessDataServiceHelper.loadSingle(bookId, "fa_assetbook", "depresystem");
        DynamicObject cat = BusinessDataServiceHelper.loadSingle(catId, "fa_assetcategory", "longnumber");
        // A depresystem id of 0 means the book has no depreciation system set.
        if (book == null || cat == null || book.getLong("depresystem_id") == 0L) {
            return null;
        }
        Long systemId = book.getLong("depresystem_id");
        return getByAssetPolicyInfoAndCateLongNumber(cat.getString("longnumber"),
                getAssetPolicyInfoByDepreSystemIds(new Object[] {systemId}).get(systemId));
    }

    /**
     * 各折旧制度的资产政策
     *
     * @param depreSystemIds 折旧制度主键
     * @return 折旧制度主键（Long） -> [(资产类别长编码, 资产政策分录行)]
     */
    public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByDepreSystemIds(Object[] depreSystemIds) {
        Map<Object, List<Tuple<String, DynamicObject>>> result = new HashMap<>();
        for (DynamicObject system : BusinessDataServiceHelper.load("fa_depresystem", "id,assetpolicy_entry",
                new QFilter[] {new QFilter("id", "in", depreSystemIds)})) {
            List<Tuple<String, DynamicObject>> policies = new ArrayList<>();
            for (DynamicObject row : system.getDynamicObjectCollection("assetpolicy_entry")) {
                // Each row is paired with its category's long number, so matching needs no further
                // loads.
                policies.add(new Tuple<>(row.getString("assetcat.longnumber"), row));
            }
            // Keys are Long values from getLong, so lookups must pass a Long, as getByBookAndCat
            // does with systemId.
            result.put(system.getLong("id"), policies);
        }
        return result;
    }

    /** 资产类别适用的资产政策：类别本身或长编码最长的上级类别的政策，没有时为 null */
    public static DynamicObject getByAssetPolicyInfoAndCateLongNumber(String catLongNumber,
            List<Tuple<String, DynamicObject>> policies) {
        Tuple<String, DynamicObject> found = null;
        // A null policy list is treated as empty, giving null.
        for (Tuple<String, DynamicObject> policy : policies == null ? List.<Tuple<String, DynamicObject>>of() : policies) {
            // Example: category 01.02.03 with policies for 01 and 01.02 picks 01.02; of two rows
            // with the same long number the first is kept, since only a strictly longer match
            // replaces it.
            if (catLongNumber != null && policy.item1 != null && catLongNumber.startsWith(policy.item1)
                    && (found == null || policy.item1.length() > found.item1.length())) {
                found = policy;
            }
        }
        return found == null ? null : found.item2;
    }
}
