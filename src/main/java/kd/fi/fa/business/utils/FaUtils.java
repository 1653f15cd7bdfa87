/*
 * Gathers card queries and small form helpers used across asset bills. The current version of a
 * fin card is the one whose endperiod equals LATEST_PERIOD, which queryFinCardList, queryFinCards
 * and getFinCardByNumberOrgAndDepreuse all match exactly; getCurRealCard narrows real card ids to
 * usable ones, and the default-org, button and error-message helpers serve forms.
 */
package kd.fi.fa.business.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.common.util.Fa;

/** 固定资产卡片工具 */
public class FaUtils {

    /** 最新财务卡片的截止期间 */
    private static final long LATEST_PERIOD = 99999999999L;

    /**
     * 在日期当天可用的实物卡片：属于该核算组织、已审核、未删除，且入账日期不晚于该日期
     * （includeLater 为 true 时不看入账日期）。
     */
    public static Set<Long> getCurRealCard(Date date, long orgId, boolean includeLater, Set<Long> realCardIds) {
        // All conditions must hold: id in the set, same org, audited (status C) and a business
        // status other than DELETE.
        QFilter filter = new QFilter("id", "in", realCardIds).and(new QFilter("org", "=", orgId))
                .and(new QFilter("billstatus", "=", BillStatus.C.toString()))
                .and(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.name()));
        if (!includeLater) {
            // The bound is inclusive, so a card entered on the date itself is usable.
            filter.and(new QFilter("realaccountdate", "<=", date));
        }
        Set<Long> cards = new HashSet<>();
        for (DynamicObject card : QueryServiceHelper.query("fa_card_real", "id", new QFilter[] {filter})) {
            cards.add(card.getLong("id"));
        }
        return cards;
    }

    /**
     * 实物卡片在核算组织下的最新财务卡片（各折旧用途一张）
     *
     * @param realCardIds 实物卡片主键
     * @param fields 除主键、编码、实物卡片、折旧用途、账簿、币别外要取的字段
     * @param number2RealId 卡片编码与实物卡片主键的对应
     * @param orgId 核算组织
     */
    public static List<DynamicObject> queryFinCardList(Set<Object> realCardIds, Set<String> fields,
            Map<String, Long> number2RealId, Long orgId) {
        // Copies the caller's set before adding, so that set stays unchanged and a field named
        // twice is selected once.
        Set<String> selected = new HashSet<>(fields);
        selected.addAll(Arrays.asList("id", "number", "realcard", "depreuse", "assetbook", "currency"));
        // Unlike queryFinCards, this does not filter on audit status.
        return Arrays.asList(BusinessDataServiceHelper.load("fa_card_fin", String.join(",", selected),
                new QFilter[] {new QFilter("realcard", "in", realCardIds), new QFilter("org", "=", orgId),
                    new QFilter("endperiod", "=", LATEST_PERIOD)}));
    }

    /** 财务卡片在账簿当前期间是否有效：业务期间不晚于当前期间，截止期间晚于当前期间 */
    public static Boolean filterFinCards(long curPeriodId, DynamicObject finCard) {
        // Example: bizperiod 100 and endperiod 105 are valid for current period 100 to 104 and not
        // for 105, since the end is exclusive; period ids are compared as numbers.
        return finCard.getLong(Fa.id("bizperiod")) <= curPeriodId && finCard.getLong(Fa.id("endperiod")) > curPeriodId;
    }

    /** 核算组织的主账簿，没有时为 null */
    public static DynamicObject getMainBookByOrg(Long orgId) {
        return FaBizUtils.getAsstBookByOrg(orgId);
    }

    /** 组织下拉项中的默认组织 id：当前组织在下拉项中时取当前组织，否则取第一项 */
    public static String getDefaultOrgId(List<ComboItem> orgItems) {
        // Every item value must be a numeric id, or Long.valueOf throws.
        List<Long> orgIds = orgItems.stream().map(item -> Long.valueOf(item.getValue())).collect(Collectors.toList());
        // String.valueOf turns a null default, from an empty item list, into the text null.
        return String.valueOf(FaPermissionUtils.getDefaultAcctOrg(orgIds));
    }

    /**
     * 设置计提信息按钮（fetchdepreinfo）的显隐：核算组织开启系统参数 show_depre_analyze 时显示；
     * 否则按钮保持隐藏，只由快捷键调出。entryKey 是按钮取数的分录。
     */
    public static void showDepreAnalyzeButton(AbstractFormPlugin plugin, String entryKey) {
        // Without a data entity the org is not read and the button is left as it is.
        Object orgId = plugin.getModel().getDataEntity() == null ? null : plugin.getModel().getValue("org_id");
        // The instanceof test also screens out a null org.
        if (orgId instanceof Long && SystemParamHelper.getBooleanParam("show_depre_analyze", (Long) orgId, false)) {
            // This method only ever shows the button; it never hides it.
            plugin.getView().setVisible(Boolean.TRUE, "fetchdepreinfo");
        }
    }

    /** 提示实物卡片不可用（type 1：在业务日期不可用） */
    public static void showErrorRealCardMsg(int type, Object reserved, DynamicObject realCard, IFormView view) {
        // The message text depends only on the card's number.
        view.showErrorNotification(String.format(ResManager.loadKDString("资产编码【%s】在业务日期不可用：卡片未审核、已删除或入账日期晚于业务日期。",
                "FaUtils_0", "fi-fa-business"), realCard.getString("number")));
    }

    /** 实物卡片当前版本（到期期间 99999999999）的已审核财务卡片，完整对象 */
    public static List<DynamicObject> queryFinCards(Set<Object> realCardIds) {
        // A null field list loads all fields, and only audited cards are returned.
        return Arrays.asList(BusinessDataServiceHelper.load("fa_card_fin", null, new QFilter[] {new QFilter("realcard", "in", realCardIds),
                new QFilter("endperiod", "=", LATEST_PERIOD), new QFilter("billstatus", "=", BillStatus.C.toString())}));
    }

    /** 模型字段是否为空：无值或空白文本 */
    public static boolean isFieldEmpty(IDataModel model, String field) {
        return StringUtils.isBlank(model.getValue(field));
    }

    /** 去掉字段名末尾的 "_id"，如 currency_id 得到 currency */
    public static String removeString_id(String field) {
        // Only a trailing _id is removed; an _id elsewhere in the name stays.
        return field.endsWith("_id") ? field.substring(0, field.length() - 3) : field;
    }

    /** 核算组织下该资产编码、该折旧用途的当前财务卡片（到期期间为 99999999999 的版本），只含 id；没有时为 null */
    public static DynamicObject getFinCardByNumberOrgAndDepreuse(String number, long orgId, Long depreuseId) {
        // Only the id is selected, so callers needing more fields must load the card by that id.
        return QueryServiceHelper.queryOne("fa_card_fin", "id", new QFilter[] {new QFilter("number", "=", number),
                new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId), new QFilter("endperiod", "=", LATEST_PERIOD)});
    }
}
