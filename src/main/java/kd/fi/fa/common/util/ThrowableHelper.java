/*
 * Delegates to Fa.fetchStackTrace, giving the same full stack-trace text.
 */
package kd.fi.fa.common.util;

/** 异常文本 */
public class ThrowableHelper {

    /** 异常的堆栈文本 */
    public static String toString(Throwable e) {
        return Fa.fetchStackTrace(e);
    }
}
