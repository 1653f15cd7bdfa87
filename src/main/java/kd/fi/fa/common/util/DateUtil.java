/*
 * Date helpers: a fresh yyyy-MM-dd formatter per call, and truncation of a date to the first or
 * last millisecond of its day.
 */
package kd.fi.fa.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** 日期工具 */
public class DateUtil {

    /** yyyy-MM-dd 格式 */
    public static DateFormat getShortDate() {
        // A new instance on each call, since SimpleDateFormat holds mutable state; it parses
        // leniently by default.
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /** 日期截到天：isBegin 为 true 取当天 00:00:00，否则取 23:59:59 */
    public static Date getDateFormat(Date date, boolean isBegin) {
        // Uses the default time zone; e.g. 10:20 becomes 00:00:00.000 or 23:59:59.999 on the same
        // day.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, isBegin ? 0 : 23);
        c.set(Calendar.MINUTE, isBegin ? 0 : 59);
        c.set(Calendar.SECOND, isBegin ? 0 : 59);
        c.set(Calendar.MILLISECOND, isBegin ? 0 : 999);
        return c.getTime();
    }
}
