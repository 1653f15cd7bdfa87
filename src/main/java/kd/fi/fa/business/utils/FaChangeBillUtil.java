/*
 * Runs two lookups used when checking change bills: whether a card's entry date was changed, and
 * which depreciation methods are workload-based.
 */
package kd.fi.fa.business.utils;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 变更单校验用的查询 */
public class FaChangeBillUtil {

    /** 卡片是否已由审核的变更单追溯调整过入账日期 */
    public static boolean getIsAccdate(long realCardMasterId) {
        // Matches by master id, so any version of the card counts, and only audited (status C)
        // bills whose entry changed fa_card_real.realaccountdate.
        return !QueryServiceHelper.query("fa_change_dept", "fieldentry.id", new QFilter[] {
            new QFilter("billstatus", "=", "C"), new QFilter("fieldentry.realcard1.masterid", "=", realCardMasterId),
            new QFilter("fieldentry.field", "=", "fa_card_real.realaccountdate")}).isEmpty();
    }

    /** 工作量法（类型 5）的折旧方法主键 */
    public static Set<Object> getAllTypeIsWorkLoad() {
        return QueryServiceHelper.query("fa_depremethod", "id", new QFilter[] {new QFilter("type", "=", "5")})
                .stream().map(row -> row.get("id")).collect(Collectors.toSet());
    }
}
