/*
 * Loads a full bos_user record by an id given as text.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 用户工具 */
public class FaUserUtils {

    /** 按主键取用户，没有时为 null */
    public static DynamicObject getUserById(String userId) {
        // A non-numeric id makes Long.valueOf throw NumberFormatException.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(userId), "bos_user");
    }
}
