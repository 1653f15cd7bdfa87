/*
 * Loads the chosen change items and, when the use-status item is among them, rejects every other
 * item outside FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE by throwing KDBizException that names
 * them.
 */
package kd.fi.fa.business.validator.changeitem;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;

/** 变更项组合校验 */
public class ChangeItemSelectValidator {

    /**
     * Compared with key(item), which joins topic and number with a dot.
     */
    private static final String USE_STATUS = "fa_card_real.usestatus";

    /**
     * 使用状态只能做未来适用的变更，同一行的其他变更项随之未来适用，
     * 所以选了使用状态时，其他变更项都须是可未来适用的变更项。
     *
     * @param itemPks 所选变更项主键
     */
    public static void validate(Set<Object> itemPks) {
        List<DynamicObject> items = QueryServiceHelper.query("fa_change_item", "topic,number,name",
                new QFilter[] {new QFilter("id", "in", itemPks)});
        if (items.stream().noneMatch(item -> USE_STATUS.equals(key(item)))) {
            return;
        }
        // Names are joined with 、 and duplicates repeat; an empty result means every other chosen
        // item is allowed.
        String others = items.stream().filter(item -> !USE_STATUS.equals(key(item))
                && !FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(key(item)))
                .map(item -> item.getString("name")).collect(Collectors.joining("、"));
        if (!others.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("使用状态只能做未来适用的变更，不能与%s同时变更。",
                    "ChangeItemSelectValidator_0", "fi-fa-business"), others));
        }
    }

    /**
     * Example: topic fa_card_real and number usestatus give fa_card_real.usestatus, which equals
     * USE_STATUS.
     */
    private static String key(DynamicObject item) {
        return item.getString("topic") + "." + item.getString("number");
    }
}
