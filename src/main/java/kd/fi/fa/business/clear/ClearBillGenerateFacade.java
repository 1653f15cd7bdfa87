/*
 * Refreshes a clearance bill's detail rows before saving. It gathers the distinct real card ids,
 * loads their current audited fin cards in one query, links each row to the card matching its real
 * card and depreciation use, and rescales the five amounts in AMOUNTS by the row's clear rate,
 * optionally building a readable log per asset number.
 */
package kd.fi.fa.business.clear;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.FaCurrencyUtil;

/** 清理单生成与保存前处理 */
public class ClearBillGenerateFacade {

    /** 清理金额字段及其取数的财务卡片金额字段 */
    private static final String[][] AMOUNTS = {{"assetvalue", "originalval"}, {"addupdepre", "accumdepre"},
            {"decval", "decval"}, {"netamount", "netamount"}, {"preresidualval", "preresidualval"}};

    /**
     * 保存前重算清理明细：每行按实物卡片和折旧用途取当前财务卡片，回写财务卡片，
     * 清理金额 = 财务卡片金额 × 清理比例，按本位币精度四舍五入。
     *
     * @param clearBill 清理单
     * @param needLog 是否返回计提信息日志
     * @return 计提信息日志：按资产编码，每行一条（同一卡片多行时以“；”相连）
     */
    public Map<String, String> resetBeforeSave(DynamicObject clearBill, boolean needLog) {
        // The linked map keeps asset numbers in the order their first row appears.
        Map<String, String> log = new LinkedHashMap<>();
        Set<Object> cardIds = new HashSet<>();
        for (DynamicObject row : clearBill.getDynamicObjectCollection("detail_entry")) {
            cardIds.add(row.get("realcard_id"));
        }
        Map<String, DynamicObject> finCards = new HashMap<>();
        for (DynamicObject fin : FaUtils.queryFinCards(cardIds)) {
            // Composite key realcard|depreuse, so a card with several depreciation uses keeps one
            // entry per use.
            finCards.put(fin.get("realcard_id") + "|" + fin.get("depreuse_id"), fin);
        }
        for (DynamicObject row : clearBill.getDynamicObjectCollection("detail_entry")) {
            DynamicObject fin = finCards.get(row.get("realcard_id") + "|" + row.get("depreuse_id"));
            // Rows with no current audited fin card keep their old fin card link and amounts.
            if (fin == null) {
                continue;
            }
            row.set("fincard", fin);
            BigDecimal rate = row.getBigDecimal("clearrate");
            // Slots 0 and 1 hold the depreciation use number and the clear rate, then come the
            // five amounts in AMOUNTS order, matching placeholders %1 to %7 of the log text;
            // reordering AMOUNTS reorders the log.
            Object[] values = new Object[AMOUNTS.length + 2];
            values[0] = fin.getDynamicObject("depreuse").getString("number");
            // E.g. a rate of 0.5000 prints as 0.5.
            values[1] = rate.stripTrailingZeros().toPlainString();
            for (int i = 0; i < AMOUNTS.length; i++) {
                // Example: original value 10000 at clear rate 0.35 gives assetvalue 3500, rounded
                // to the base currency's amount precision.
                BigDecimal amount = FaCurrencyUtil.parseByCurAmtPrecision(row.getDynamicObject("basecurrency"),
                        fin.getBigDecimal(AMOUNTS[i][1]).multiply(rate));
                row.set(AMOUNTS[i][0], amount);
                values[i + 2] = amount.toPlainString();
            }
            if (needLog) {
                // merge appends a later row of the same card to the earlier text, separated by ；.
                log.merge(row.getDynamicObject("realcard").getString("number"), String.format(ResManager.loadKDString(
                        "折旧用途【%1$s】：清理比例 %2$s，原值 %3$s，累计折旧 %4$s，减值准备 %5$s，净额 %6$s，预计净残值 %7$s",
                        "ClearBillGenerateFacade_0", "fi-fa-business"), values), (a, b) -> a + "；" + b);
            }
        }
        return log;
    }
}
