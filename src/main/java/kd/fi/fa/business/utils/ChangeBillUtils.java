/*
 * Decides whether a change-bill column affects depreciation, by cutting the name after the last
 * _bef_ and looking the rest up in a fixed set.
 */
package kd.fi.fa.business.utils;

import java.util.Set;

/** 变更单业务工具 */
public class ChangeBillUtils {

    /** 可做追溯调整或未来适用的变更项 */
    private static final Set<String> CAN_ADJUST_DEPRE = Set.of("preusingamount", "depremethod", "originalval",
            "preresidualval", "realaccountdate", "usestatus");

    /**
     * 变更项是否影响折旧（可选择追溯调整或未来适用）
     *
     * @param column 分录列名，如 m_bef_originalval
     */
    public static boolean canAdjustDepre(String column) {
        // Adding 5 skips the five characters of _bef_ itself.
        return CAN_ADJUST_DEPRE.contains(column.substring(column.lastIndexOf("_bef_") + 5));
    }
}
