/*
 * Checks an impairment bill's changebillentry rows and gathers error texts instead of throwing, so
 * the caller decides how to report them. Per-row amount checks and the cross-row date check share
 * one pass, and an empty entry yields an empty list.
 */
package kd.fi.fa.business.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/** 资产减值清单校验 */
public class AssetDeValueValidator {

    /**
     * 引入时校验减值明细：减值金额须大于 0 且不超过财务卡片的资产净额；
     * 未启用汇总生成多张凭证时，各行业务日期须一致。返回各条错误信息。
     */
    public static List<String> validateForImport(DynamicObject bill, boolean enableSumMultiVoucher) {
        List<String> errors = new ArrayList<>();
        Set<Date> bizDates = new HashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("changebillentry")) {
            int seq = row.getInt("seq");
            BigDecimal decval = row.getBigDecimal("decval");
            DynamicObject finCard = row.getDynamicObject("fincard");
            // Null and non-positive amounts fail first; the net-amount limit is checked only for a
            // positive amount with a financial card present, so a row gives at most one amount
            // error.
            if (decval == null || decval.signum() <= 0) {
                errors.add(String.format(ResManager.loadKDString("减值明细第%s行：减值金额必须大于0。", "AssetDeValueValidator_0", "fi-fa-business"), seq));
            } else if (finCard != null && decval.compareTo(finCard.getBigDecimal("netamount")) > 0) {
                errors.add(String.format(ResManager.loadKDString("减值明细第%s行：减值金额不能大于资产净额。", "AssetDeValueValidator_1", "fi-fa-business"), seq));
            }
            if (row.getDate("bizdate") != null) {
                // Null dates are skipped; Date equality is to the millisecond, so the same day at
                // two different times counts as two dates.
                bizDates.add(row.getDate("bizdate"));
            }
        }
        // Example: rows dated D1, D1, D2 give a set of size 2, adding the message once for the
        // bill, not once per row.
        if (!enableSumMultiVoucher && bizDates.size() > 1) {
            errors.add(ResManager.loadKDString("未启用汇总生成多张凭证时，减值明细各行的业务日期必须一致。", "AssetDeValueValidator_2", "fi-fa-business"));
        }
        return errors;
    }
}
