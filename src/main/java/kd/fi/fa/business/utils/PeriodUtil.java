/*
 * Looks up one bd_period row by period type and date range, returning only the requested columns;
 * both boundary days count, so a date equal to begindate or enddate matches.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 会计期间工具 */
public class PeriodUtil {

    /** 期间类型下包含该日期（开始日期 <= 日期 <= 结束日期）的期间，只取 fields 字段；没有时为 null */
    public static DynamicObject getPeriodByDate(Date date, String fields, long periodTypeId) {
        return QueryServiceHelper.queryOne("bd_period", fields, new QFilter[] {new QFilter("periodtype", "=", periodTypeId),
                new QFilter("begindate", "<=", date), new QFilter("enddate", ">=", date)});
    }
}
