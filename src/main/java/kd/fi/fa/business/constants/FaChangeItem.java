package kd.fi.fa.business.constants;

import java.util.Set;

/** 变更项目常量 */
public class FaChangeItem {

    /**
     * 可修改“未来适用”的变更项（变更主题.变更项编码）；使用状态另行处理（只能未来适用），
     * 入账日期只能追溯调整。
     */
    public static final Set<String> ENABLE_MODIFY_IS_ADJUST_DEPRE = Set.of("fa_card_fin.originalval",
            "fa_card_fin.preresidualval", "fa_card_fin.preusingamount", "fa_card_fin.depremethod");
}
