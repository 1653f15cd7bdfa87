// Stand-in for the platform's base data service: exchange rates, read from the seeded entity bd_exrate
// (rate table, source and target currency, effective date, direct and indirect rate); and base data
// control: the base data an org may use are those it created, or all where the entity records no
// creating org (createorg).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /**
     * The rate of the table from the source to the target currency in force on the date (the latest
     * effective date not after it): convert mode "B" gives the indirect rate, any other the direct rate;
     * null when there is none.
     */
    public static BigDecimal getExchangeRate(Long tableId, Long sourceCurrencyId, Long targetCurrencyId, String convertMode, Date date) {
        if (date == null) {
            return null;
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "effdate,excval,indirectexrate", new QFilter[] {
                new QFilter("exratetable", "=", tableId), new QFilter("orgcur", "=", sourceCurrencyId),
                new QFilter("cur", "=", targetCurrencyId), new QFilter("effdate", "<=", date)}, "effdate desc");
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("B".equals(convertMode) ? "indirectexrate" : "excval");
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") == null) {
            return new QFilter("id", "is not null", null);
        }
        return new QFilter("createorg", "=", orgId);
    }
}
