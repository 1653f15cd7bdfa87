/*
 * Handles clear bill import in two stages. beforeImportCheckData validates one source row map and,
 * through the same JSON objects, fills a default clear date and card ids; each failure goes
 * through cancel, which cancels the import. Header checks stop at the first failure, while detail
 * rows are checked one by one so several row errors can be reported. setSourceData2Model runs on
 * the loaded model, expands each physical card row into one row per financial card and fills
 * derived values before the clear bill facade prepares the bill.
 */
package kd.fi.fa.formplugin.importhandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.business.enums.changemode.ChangeModeTypeEnum;

/** 清理单引入处理 */
public class ClearBillImportHandler {

    /**
     * Resource module for every message text here.
     */
    private static final String FORM_PLUGIN = "fi-fa-formplugin";

    private static final String ENTRY = "detail_entry";

    /**
     * 引入前校验一张清理单源单，不通过的每一项记为取消信息：核算组织须是当前用户有权限且有启用账簿的组织；
     * 减少方式须启用、已审核、为明细且类型为减少；清理日期须在主账簿当前期间内（为空时取期间开始日期并回写）；
     * 明细的资产编码须是该组织就绪、已审核的实物卡片，卡片按 id 回写源单；
     * 清理数量须为数字、大于 0、不大于资产数量且小数位不超过计量单位精度。
     */
    public void beforeImportCheckData(IFormView view, BeforeImportDataEventArgs e) {
        // The source map is read through JSONObject so nested references and the detail array can
        // be reached with getJSONObject and getJSONArray.
        JSONObject source = new JSONObject(e.getSourceData());
        String orgNumber = getNumber(source, "org");
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] {new QFilter("number", "=", orgNumber)});
        // A missing org and an org outside the permitted, book-enabled set give the same message.
        if (org == null || !FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(view.getPageId(), "fa_clearbill").contains(org.getLong("id"))) {
            cancel(e, String.format(ResManager.loadKDString("核算组织【%s】不存在或没有权限，引入失败", "ClearBillImportHandler_0", FORM_PLUGIN), orgNumber));
            return;
        }
        long orgId = org.getLong("id");
        String modeNumber = getNumber(source, "changemode");
        // The mode must pass all five filters at once; failing any one of them gives the single
        // message below.
        if (!QueryServiceHelper.exists("fa_changemode", new QFilter[] {new QFilter("number", "=", modeNumber),
                new QFilter("enable", "=", "1"), new QFilter("status", "=", "C"), new QFilter("isleaf", "=", true),
                new QFilter("type", "=", ChangeModeTypeEnum.REDUCE.name())})) {
            cancel(e, String.format(ResManager.loadKDString("减少方式【%s】不存在或不可用，引入失败", "ClearBillImportHandler_1", FORM_PLUGIN), modeNumber));
            return;
        }
        DynamicObject book = FaBizUtils.getAsstBookByOrg(orgId);
        // The org's main book supplies the current period that bounds the clear date.
        DynamicObject period = book == null ? null : book.getDynamicObject("curperiod");
        if (period == null) {
            cancel(e, String.format(ResManager.loadKDString("核算组织【%s】对应主账簿或其当前期间不存在，引入失败", "ClearBillImportHandler_2", FORM_PLUGIN), orgNumber));
            return;
        }
        String dateText = source.getString("cleardate");
        // Default when the text is blank, and written back to the source so the bill gets the
        // period's start date.
        Date clearDate = period.getDate("begindate");
        try {
            if (StringUtils.isNotBlank(dateText)) {
                // The formatter is lenient, so out-of-range day or month values roll over instead
                // of failing.
                clearDate = DateUtil.getShortDate().parse(dateText);
            } else {
                source.put("cleardate", clearDate);
            }
        } catch (ParseException ex) {
            cancel(e, String.format(ResManager.loadKDString("清理日期【%s】格式不正确，引入失败", "ClearBillImportHandler_3", FORM_PLUGIN), dateText));
            return;
        }
        // Both period boundaries are allowed; only dates strictly before begindate or after
        // enddate fail.
        if (clearDate.before(period.getDate("begindate")) || clearDate.after(period.getDate("enddate"))) {
            cancel(e, String.format(ResManager.loadKDString("清理日期【%s】不是核算组织主账簿的当前期间，引入失败", "ClearBillImportHandler_4", FORM_PLUGIN), dateText));
            return;
        }
        JSONArray rows = source.getJSONArray(ENTRY);
        // A source without detail rows passes once the header checks are done.
        if (rows != null) {
            checkRows(e, rows, orgId);
        }
    }

    /** 校验明细的资产编码与清理数量，资产编码解析为卡片 id 回写源单 */
    private void checkRows(BeforeImportDataEventArgs e, JSONArray rows, long orgId) {
        Set<String> numbers = new HashSet<>();
        // Asset numbers are collected first so all cards come from one query; repeated numbers
        // collapse in the set.
        for (Object row : rows) {
            numbers.add(getNumber((JSONObject) row, "realcard"));
        }
        Map<String, DynamicObject> cards = new HashMap<>();
        QFilter[] filters = {new QFilter("number", "in", numbers), new QFilter("id", "=", "masterid", true),
                new QFilter("org", "=", orgId), new QFilter("bizstatus", "=", BizStatusEnum.READY.name()), new QFilter("billstatus", "=", "C")};
        // unit.precision is fetched for the decimal-place check below.
        for (DynamicObject card : QueryServiceHelper.query("fa_card_real", Fa.comma("id", "number", "assetamount", Fa.dot("unit", "precision")), filters)) {
            // Keyed by number; if two cards share a number, the later result replaces the earlier.
            cards.put(card.getString("number"), card);
        }
        for (Object element : rows) {
            JSONObject row = (JSONObject) element;
            String number = getNumber(row, "realcard");
            DynamicObject card = cards.get(number);
            if (card == null) {
                cancel(e, String.format(ResManager.loadKDString("资产编码【%s】在该组织不存在或对应的卡片业务状态不是就绪", "ClearBillImportHandler_5", FORM_PLUGIN), number));
                // An unmatched row gets no quantity checks, as there is no card to compare with.
                continue;
            }
            // Switches the realcard reference to lookup by id and stores the resolved id.
            row.getJSONObject("realcard").put("importprop", "id");
            row.getJSONObject("realcard").put("id", card.getLong("id"));
            // A missing quantity becomes the text null, which isNumeric rejects, giving the
            // not-a-number message.
            String qty = String.valueOf(row.get("clearqty"));
            BigDecimal clearQty = isNumeric(qty) ? new BigDecimal(qty.trim()) : null;
            String error = null;
            // Only the first failing check sets error, so each row reports at most one quantity
            // message.
            if (clearQty == null) {
                error = ResManager.loadKDString("资产编码【%s】的清理数量不为数字，引入失败", "ClearBillImportHandler_6", FORM_PLUGIN);
            } else if (clearQty.signum() <= 0) {
                error = ResManager.loadKDString("资产编码【%s】的清理数量不大于0，引入失败", "ClearBillImportHandler_7", FORM_PLUGIN);
            } else if (clearQty.compareTo(card.getBigDecimal("assetamount")) > 0) {
                error = ResManager.loadKDString("资产编码【%s】的清理数量大于资产数量，引入失败", "ClearBillImportHandler_8", FORM_PLUGIN);
            } else if (clearQty.stripTrailingZeros().scale() > card.getInt(Fa.dot("unit", "precision"))) {
                error = ResManager.loadKDString("资产编码【%s】的清理数量小数位超过计量单位精度，引入失败", "ClearBillImportHandler_9", FORM_PLUGIN);
            }
            if (error != null) {
                cancel(e, String.format(error, number));
            }
        }
    }

    /**
     * 引入后按实物卡片的财务卡片回填明细，与界面选卡一致：每张财务卡片一行（第一张用原行，其余插在其后），
     * 回填财务卡片、折旧用途、计量单位、资产数量、本位币、业务日期（清理日期所在月末），
     * 清理比例 = 清理数量 / 资产数量，清理金额按比例由财务卡片金额重算。
     */
    public void setSourceData2Model(IDataModel model) {
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        Set<Object> cardIds = new HashSet<>();
        // Collects realcard_id from every row so all financial cards load in one call.
        rows.forEach(row -> cardIds.add(row.get("realcard_id")));
        // Grouped by realcard_id; lookups below use the card's primary key value, so both must be
        // of the same type.
        Map<Object, List<DynamicObject>> finCards = FaUtils.queryFinCards(cardIds).stream()
                .collect(Collectors.groupingBy(fin -> fin.get("realcard_id")));
        Calendar bizDate = Calendar.getInstance();
        bizDate.setTime((Date) model.getValue("cleardate"));
        // getActualMaximum gives the month's real last day, whether 28, 29, 30 or 31; the time of
        // day stays as on the clear date.
        bizDate.set(Calendar.DAY_OF_MONTH, bizDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Init mode keeps setValue from firing change handlers during the bulk fill.
        model.beginInit();
        // Walking backwards means rows inserted after i never shift a row still to be visited.
        for (int i = rows.size() - 1; i >= 0; i--) {
            DynamicObject card = rows.get(i).getDynamicObject("realcard");
            List<DynamicObject> fins = card == null ? null : finCards.get(card.getPkValue());
            // Rows without a card or without financial cards are left as imported.
            if (fins == null) {
                continue;
            }
            BigDecimal assetQty = card.getBigDecimal("assetamount");
            BigDecimal clearQty = rows.get(i).getBigDecimal("clearqty");
            // Example: clearing 1 of 3 gives 0.333333333333333, at 15 places rounded half-up.
            BigDecimal rate = clearQty.divide(assetQty, 15, RoundingMode.HALF_UP);
            for (int j = fins.size() - 1; j >= 0; j--) {
                // Each insert at i + 1 pushes earlier inserts down; with three financial cards, j
                // = 2 goes in first, then j = 1 above it, leaving cards 0, 1, 2 at rows i, i + 1,
                // i + 2.
                int row = j == 0 ? i : model.insertEntryRow(ENTRY, i + 1);
                DynamicObject fin = fins.get(j);
                model.setValue("realcard", card.getPkValue(), row);
                model.setValue("fincard", fin.getPkValue(), row);
                model.setValue("number", card.getString("number"), row);
                model.setValue("assetname", card.getString("assetname"), row);
                model.setValue("depreuse", fin.get("depreuse_id"), row);
                model.setValue("measureunit", card.get("unit_id"), row);
                model.setValue("assetqty", assetQty, row);
                model.setValue("clearqty", clearQty, row);
                model.setValue("basecurrency", fin.getDynamicObject("assetbook").get("basecurrency_id"), row);
                model.setValue("clearrate", rate, row);
                // compareTo ignores scale, so clearing 3 of 3 gives 1.000000000000000, which
                // equals one and sets "1".
                model.setValue("isclearall", rate.compareTo(BigDecimal.ONE) == 0 ? "1" : "2", row);
                model.setValue("bizdate", bizDate.getTime(), row);
            }
        }
        model.endInit();
        // Runs after endInit so the facade sees the fully filled rows.
        new ClearBillGenerateFacade().resetBeforeSave(model.getDataEntity(), false);
    }

    /** 是否为数字（可带正负号与小数） */
    public boolean isNumeric(String text) {
        // After trimming, accepts 12, -3.5, 5. and .5; rejects empty text, exponents such as 1e3,
        // and letters.
        return text != null && text.trim().matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    /** 源单中基础资料的编码，缺失时为空串 */
    private String getNumber(JSONObject source, String prop) {
        JSONObject ref = source.getJSONObject(prop);
        // A missing reference and a missing number both yield an empty string.
        return ref == null || ref.getString("number") == null ? "" : ref.getString("number");
    }

    /**
     * Every message is attached at index 0 and setCancel(true) cancels the whole import, so
     * messages from several rows accumulate on one cancellation.
     */
    private void cancel(BeforeImportDataEventArgs e, String message) {
        e.addCancelMessage(0, 0, message);
        e.setCancel(true);
    }
}
