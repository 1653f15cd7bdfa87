/*
 * Rounds amounts to a currency's amtprecision.
 */
package kd.fi.fa.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/** 币别工具 */
public class FaCurrencyUtil {

    /** 按币别的金额精度四舍五入；未指定币别时原样返回 */
    public static BigDecimal parseByCurAmtPrecision(DynamicObject currency, BigDecimal amount) {
        // HALF_UP with precision 2: 2.345 becomes 2.35, and 3 is padded to 3.00.
        return currency == null || amount == null ? amount : amount.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }
}
