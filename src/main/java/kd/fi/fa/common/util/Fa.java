/*
 * Static string helpers that build query column lists and field paths by joining with commas or
 * dots, plus stack-trace text for a throwable.
 */
package kd.fi.fa.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.stream.Collectors;

/** 固定资产通用字符串工具：字段名拼接 */
public class Fa {

    /** 用分隔符拼接数组，如 Fa.join(fields, ",") */
    public static String join(String[] items, String separator) {
        return String.join(separator, items);
    }

    /** 用分隔符拼接各项，如 Fa.join(",", "id", "number") */
    public static String join(String separator, String... items) {
        return String.join(separator, items);
    }

    /** 用分隔符拼接集合中各项的文本 */
    public static String join(Collection<?> items, String separator) {
        // Each item goes through String.valueOf, so a null element appears as the text null.
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    /** 逗号拼接，用作查询字段列表 */
    public static String comma(String... items) {
        // E.g. Fa.comma("id", Fa.dot("unit", "precision")) gives id,unit.precision, the form query
        // column lists use.
        return String.join(",", items);
    }

    /** 点号拼接，如 Fa.dot("curperiod", "begindate") 得到 curperiod.begindate */
    public static String dot(String... items) {
        return String.join(".", items);
    }

    /** 基础资料字段的主键字段名，如 Fa.id("org") 得到 org_id */
    public static String id(String field) {
        return field + "_id";
    }

    /** 异常的堆栈文本 */
    public static String fetchStackTrace(Throwable e) {
        // Prints the whole trace, including causes, into a StringWriter instead of the console.
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
