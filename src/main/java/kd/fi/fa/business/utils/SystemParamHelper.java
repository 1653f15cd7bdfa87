/*
 * Reads one organisation-level system parameter as text and turns it into a boolean.
 */
package kd.fi.fa.business.utils;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** 固定资产系统参数 */
public class SystemParamHelper {

    /** 组织的布尔参数，未设置时取默认值 */
    public static boolean getBooleanParam(String key, long orgId, boolean defaultValue) {
        String value = SystemParamServiceHelper.getParameter(orgId, key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        // Only "1" or any case of "true" yield true; any other non-empty text, such as "0" or
        // "yes", yields false rather than the default.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
