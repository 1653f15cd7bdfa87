// Stand-in for the platform's base data services: exchange rates of a rate table (bd_exrate).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /** The rate from the source to the target currency in effect at the date (the latest one not after it), or null. */
    public static BigDecimal getExchangeRate(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID, Date date) {
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "rate, effectdate", new QFilter[] {new QFilter("exratetable", "=", exchangeTableID),
                new QFilter("sourcecurrency", "=", sourceCurrencyID), new QFilter("targetcurrency", "=", targetCurrencyID),
                new QFilter("effectdate", "<=", date)}, "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("rate");
    }
}
