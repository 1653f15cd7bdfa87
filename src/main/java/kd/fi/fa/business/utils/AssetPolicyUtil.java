package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 资产政策：折旧体系中按资产类别设置的折旧政策分录 */
public class AssetPolicyUtil {

    /**
     * 账簿折旧体系中适用于该资产类别的资产政策分录：分录类别的长编码是卡片类别长编码的前缀，取最长者
     * （本类别优先，其次最近的上级类别，同长取第一条）。账簿、折旧体系、类别不存在或无匹配分录时为 null。
     */
    public static DynamicObject getByBookAndCat(Long bookId, Long catId) {
        DynamicObject book = BusinessDataServiceHelper.loadSingle(bookId, "fa_assetbook", "depresystem");
        DynamicObject cat = BusinessDataServiceHelper.loadSingle(catId, "fa_assetcategory", "longnumber");
        DynamicObject system = book == null ? null : book.getDynamicObject("depresystem");
        if (system == null || cat == null) {
            return null;
        }
        String catNumber = cat.getString("longnumber");
        DynamicObject selected = null;
        int length = -1;
        for (DynamicObject row : system.getDynamicObjectCollection("assetpolicy_entry")) {
            String rowNumber = row.getString("assetcat.longnumber");
            if (rowNumber != null && catNumber.startsWith(rowNumber) && rowNumber.length() > length) {
                length = rowNumber.length();
                selected = row;
            }
        }
        return selected;
    }
}
