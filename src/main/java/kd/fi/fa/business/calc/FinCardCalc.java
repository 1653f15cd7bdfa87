/*
 * Computes fin card amounts through an IObjWrapper, so the same formulas run on a form model or a
 * bare data object. The amount setters read their inputs through the wrapper, count a missing
 * number as zero, write the result back and return it, while setCurrencyRate instead reports
 * whether the two currencies match. The setters chain through stored fields: setCurrencyRate feeds
 * setPurOriginalValue, whose original value feeds setPreResidualVal and setNetWorth, and
 * setNetAmount reads the net worth, so callers run them in that order after an input changes.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.business.ExchangeTypeEnum;
import kd.fi.fa.business.utils.AssetPolicyUtil;

/** 财务卡片金额计算：算出的值经包装写回卡片，并返回 */
public class FinCardCalc {

    /**
     * Divisor that turns the percentage residual rate into a fraction.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** 净值 = 原值 - 累计折旧 */
    public static BigDecimal setNetWorth(IObjWrapper card) {
        // Example: original value 10000 and accumulated depreciation 3000 give net worth 7000; an
        // empty field counts as 0.
        BigDecimal netWorth = decimal(card, "originalval").subtract(decimal(card, "accumdepre"));
        card.setValue("networth", netWorth);
        return netWorth;
    }

    /** 净额 = 净值 - 减值准备 */
    public static BigDecimal setNetAmount(IObjWrapper card) {
        BigDecimal netAmount = decimal(card, "networth").subtract(decimal(card, "decval"));
        card.setValue("netamount", netAmount);
        return netAmount;
    }

    /** 原值 = 原币金额 × 汇率，按本位币金额精度四舍五入；汇率为 0（尚未确定）时原值不变 */
    public static BigDecimal setPurOriginalValue(IObjWrapper card) {
        BigDecimal rate = decimal(card, "currencyrate");
        if (rate.signum() == 0) {
            return decimal(card, "originalval");
        }
        // Example: amount 1000 at rate 6.4523 gives 6452.3000, set to 6452.30 when the base
        // currency has 2 decimals; with no base currency the product stays unrounded.
        BigDecimal originalVal = round(decimal(card, "originalamount").multiply(rate), card.getDynamicObject().getDynamicObject("basecurrency"));
        card.setValue("originalval", originalVal);
        return originalVal;
    }

    /**
     * 汇率：币别与本位币相同时为 1，返回 true；不同时取账簿汇率表中入账日期（为空取今天）的汇率，返回 false，
     * 汇率表未设或无汇率时汇率不变。币别或本位币为空时不处理，返回 false。
     */
    public static boolean setCurrencyRate(IObjWrapper card) {
        DynamicObject obj = card.getDynamicObject();
        DynamicObject currency = obj.getDynamicObject("currency");
        DynamicObject baseCurrency = obj.getDynamicObject("basecurrency");
        if (currency == null || baseCurrency == null) {
            return false;
        }
        if (currency.getPkValue().equals(baseCurrency.getPkValue())) {
            card.setValue("currencyrate", BigDecimal.ONE);
            return true;
        }
        // An exchange table id of 0 means the book has none, so no rate lookup is made.
        long tableId = obj.getLong("assetbook.exchangetable_id");
        Date date = obj.getDate("finaccountdate");
        // The lookup always asks for a direct-type (A) rate.
        BigDecimal rate = tableId == 0L ? null : BaseDataServiceHelper.getExchangeRate(tableId, currency.getLong("id"),
                baseCurrency.getLong("id"), ExchangeTypeEnum.A.getValue(), date == null ? new Date() : date);
        if (rate != null) {
            card.setValue("currencyrate", rate);
        }
        return false;
    }

    /**
     * 预计净残值 = 原值 × 资产政策的净残值率(%)，资产政策按卡片账簿的折旧体系与资产类别取；
     * round 为 true 时按 currency 的金额精度四舍五入。找不到资产政策时不改值，返回 null。
     */
    public static BigDecimal setPreResidualVal(IObjWrapper card, boolean round, DynamicObject currency) {
        DynamicObject obj = card.getDynamicObject();
        DynamicObject policy = AssetPolicyUtil.getByBookAndCat(obj.getLong("assetbook_id"), obj.getLong("assetcat_id"));
        if (policy == null) {
            return null;
        }
        // Dividing by 100 always terminates, so this unscaled divide cannot throw; e.g. 10000 × 5
        // / 100 gives 500.
        BigDecimal value = decimal(card, "originalval").multiply(policy.getBigDecimal("netresidualrate")).divide(HUNDRED);
        if (round) {
            value = round(value, currency);
        }
        card.setValue("preresidualval", value);
        return value;
    }

    private static BigDecimal round(BigDecimal value, DynamicObject currency) {
        return currency == null ? value : value.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }

    private static BigDecimal decimal(IObjWrapper card, String key) {
        Object value = card.getValue(key);
        // The cast assumes every field read through here holds a BigDecimal.
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }
}
