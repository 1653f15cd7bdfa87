/*
 * Counts bd_period rows for one period type and year, caching the count through ThreadCache under
 * a key built from both values, so repeated import rows skip the query.
 */
package kd.fi.fa.cache;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 卡片引入时在本次请求内缓存的期间类型信息 */
public class FaBusinessImportCardThreadCacheUtil {

    /** 期间类型在该年度的期间个数 */
    public static int getYearPeriodType(int year, long periodTypeId) {
        return ThreadCache.get("fa_import_yearperiods_" + year + "_" + periodTypeId, () -> QueryServiceHelper.query("bd_period", "id",
                new QFilter[] {new QFilter("periodtype", "=", periodTypeId), new QFilter("periodyear", "=", year)}).size(), true);
    }
}
