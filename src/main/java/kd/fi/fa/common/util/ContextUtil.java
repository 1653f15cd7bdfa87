/*
 * Reads the current user's id from the platform's RequestContext.
 */
package kd.fi.fa.common.util;

import kd.bos.context.RequestContext;

/** 当前请求上下文 */
public class ContextUtil {

    /** 当前用户 */
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
