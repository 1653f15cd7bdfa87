/*
 * Groups a null-aware date comparison with exchange-rate lookups. The batch method turns each
 * request into a call to the per-date method and merges the results. The per-date method asks the
 * five-argument overload twice, once per rate type, and keys both rates by table, currencies and
 * timestamp text.
 */
package kd.fi.fa.utils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.business.ExchangeTypeEnum;
import kd.fi.fa.common.util.DateUtil;

/** 固定资产通用工具：日期比较、汇率 */
public class FaUtils {

    /** 比较两个日期，空日期排在前面 */
    public static int compareDate(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // Null sorts first: (null, d) gives -1, (d, null) gives 1, and two nulls are equal.
            return date1 == date2 ? 0 : date1 == null ? -1 : 1;
        }
        return date1.compareTo(date2);
    }

    /**
     * 批量取汇率。每个请求含 exctable（汇率表）、orgcur（原币）、cur（本位币）、date（日期或 yyyy-MM-dd 文本）；
     * 结果同 getExrate(long, long, long, Date)，没有日期或找不到汇率的请求不在结果中。
     */
    public static Map<String, Map<String, BigDecimal>> getExrates(List<Map<String, Object>> requests) {
        Map<String, Map<String, BigDecimal>> rates = new HashMap<>();
        for (Map<String, Object> request : requests) {
            Object date = request.get("date");
            try {
                // A request without a date is skipped, not reported.
                if (date != null) {
                    // The three ids are cast to Long, so they must be Long values: an Integer
                    // fails the cast and a missing one fails on unboxing.
                    rates.putAll(getExrate((Long) request.get("exctable"), (Long) request.get("orgcur"), (Long) request.get("cur"),
                            date instanceof Date ? (Date) date : DateUtil.getShortDate().parse(date.toString())));
                }
            } catch (ParseException e) {
                // One unparsable date text aborts the whole batch, with the ParseException as
                // cause.
                throw new IllegalArgumentException(e);
            }
        }
        return rates;
    }

    /**
     * 汇率表中原币对本位币在该日期的汇率：键为“汇率表_原币_本位币_日期”，日期文本取单据日期字段的值（时间戳）的文本，
     * 值含 excval（直接汇率）与 indirectexrate（间接汇率）；找不到汇率时为空。
     */
    public static Map<String, Map<String, BigDecimal>> getExrate(long exchangeTableId, long sourceCurrencyId, long targetCurrencyId, Date date) {
        Map<String, Map<String, BigDecimal>> rates = new HashMap<>();
        BigDecimal direct = getExrate(exchangeTableId, sourceCurrencyId, targetCurrencyId, date, ExchangeTypeEnum.A.getValue());
        BigDecimal indirect = getExrate(exchangeTableId, sourceCurrencyId, targetCurrencyId, date, ExchangeTypeEnum.B.getValue());
        // The entry is added when at least one rate exists, so the inner map may still hold a null
        // for the other type.
        if (direct != null || indirect != null) {
            Map<String, BigDecimal> values = new HashMap<>();
            values.put("excval", direct);
            values.put("indirectexrate", indirect);
            // The date part is Timestamp text, so a midnight date ends in "00:00:00.0"; callers
            // must build keys in the same form to find the rates.
            rates.put(exchangeTableId + "_" + sourceCurrencyId + "_" + targetCurrencyId + "_" + new Timestamp(date.getTime()), values);
        }
        return rates;
    }

    /** 汇率表中原币对本位币在该日期的汇率，汇率类型 A 取直接汇率、B 取间接汇率；没有时为 null */
    public static BigDecimal getExrate(Long exchangeTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date, String exchangeRateType) {
        // The long-argument overload reaches this one through boxing; the argument order changes
        // here, with the rate type placed before the date.
        return BaseDataServiceHelper.getExchangeRate(exchangeTableId, sourceCurrencyId, targetCurrencyId, exchangeRateType, date);
    }
}
