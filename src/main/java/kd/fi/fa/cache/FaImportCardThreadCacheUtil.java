/*
 * Wraps asset-book and period lookups in ThreadCache, keying each entry by the lookup arguments so
 * rows of one import that share them reuse the first result.
 */
package kd.fi.fa.cache;

import java.util.Date;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.PeriodUtil;

/** 卡片引入时在本次请求内缓存的账簿与期间，同一请求的各行不必重复查询 */
public class FaImportCardThreadCacheUtil {

    /** 核算组织与折旧用途对应的资产账簿（含期间类型、本位币、折旧体系、启用期间、当前期间），没有时为 null */
    public static DynamicObject getAssetBook(Object orgId, Object depreuseId) {
        // The key joins the ids' text, e.g. fa_import_assetbook_<org>_<use>; the book is loaded
        // with only the five listed fields.
        return ThreadCache.get("fa_import_assetbook_" + orgId + "_" + depreuseId, () -> BusinessDataServiceHelper.loadSingle("fa_assetbook",
                "periodtype,basecurrency,depresystem,startperiod,curperiod",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId)}), true);
    }

    /** 期间类型下包含该日期的期间（含 id、periodnumber），没有时为 null */
    public static DynamicObject getBizPeriod(Object periodTypeId, Date date) {
        // A null date gives a key ending in an underscore and passes null on to PeriodUtil; dates
        // differing only in milliseconds get separate entries. periodTypeId must be a Number for
        // the cast.
        return ThreadCache.get("fa_import_period_" + periodTypeId + "_" + (date == null ? "" : date.getTime()),
                () -> PeriodUtil.getPeriodByDate(date, "id,periodnumber", ((Number) periodTypeId).longValue()), true);
    }
}
