/*
 * Finds real cards that already have later bills in this module: checkAndReturnRealCard queries
 * each bill type in BIZ_BILLS for the given org, cards and date, and check turns the hits into a
 * message listing card numbers. The constructor only stores its inputs; all queries run on each
 * call.
 */
package kd.fi.fa.business.periodclose;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.DateUtil;

/** 后续业务检查：实物卡片在某日期之后是否还有本模块的业务单据（单据日期晚于该日期） */
public class FutureBizChecker {

    /** 分录中带实物卡片的业务单据：单据实体、实物卡片字段、单据日期字段 */
    private static final String[][] BIZ_BILLS = {
            {"fa_asset_devalue", "changebillentry.realcard", "businessdate"},
            {"fa_clearapplybill", "clrapplybill_entry.realcard", "cleardate"},
            {"fa_clearbill", "detail_entry.realcard", "cleardate"},
            {"fa_change_dept", "fieldentry.realcard1", "changedate"}};

    private final Object billId;
    private final Long orgId;
    private final Set<?> realCardIds;
    private final Date date;

    /**
     * @param billId 本单主键，本单不算后续业务；新单为 null
     * @param orgId 核算组织
     * @param realCardIds 实物卡片主键
     * @param date 业务日期
     */
    public FutureBizChecker(Object billId, Long orgId, Set<?> realCardIds, Date date) {
        this.billId = billId;
        this.orgId = orgId;
        this.realCardIds = realCardIds;
        this.date = date;
    }

    /** 有后续业务时返回提示（卡片编码与日期），没有时为空 */
    public Optional<String> check() {
        Set<Object> cards = checkAndReturnRealCard();
        if (cards.isEmpty()) {
            return Optional.empty();
        }
        // Card numbers are joined with 、.
        StringJoiner numbers = new StringJoiner("、");
        for (DynamicObject card : QueryServiceHelper.query("fa_card_real", "number", new QFilter("id", "in", cards).toArray())) {
            numbers.add(card.getString("number"));
        }
        return Optional.of(String.format(ResManager.loadKDString("资产编码【%1$s】在%2$s之后有业务单据", "FutureBizChecker_0", "fi-fa-business"),
                numbers, DateUtil.getShortDate().format(date)));
    }

    /** 在日期之后有业务单据的实物卡片主键 */
    public Set<Object> checkAndReturnRealCard() {
        // The linked set drops a card found in several bill types and keeps first-found order.
        Set<Object> cards = new LinkedHashSet<>();
        for (String[] bill : BIZ_BILLS) {
            // The > comparison is strict, so bills dated on the same day as date do not count as
            // later business.
            QFilter filter = new QFilter("org", "=", orgId).and(bill[1], "in", realCardIds).and(bill[2], ">", date);
            if (billId != null) {
                // The id exclusion is added to every bill type's filter, not only to the type of
                // the calling bill.
                filter.and("id", "!=", billId);
            }
            // Aliasing each entity's own card path to card lets one read serve all four bill
            // types.
            for (DynamicObject row : QueryServiceHelper.query(bill[0], bill[1] + " card", filter.toArray())) {
                cards.add(row.get("card"));
            }
        }
        return cards;
    }
}
