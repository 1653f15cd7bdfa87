/*
 * Fills a financial card bill's record entries from other bills and builds its depreciation
 * forecast, working through the plugin's data model and refreshing the view. handle gathers every
 * version of the linked physical card, then calls fill once per entry, which clears the entry,
 * queries BillStatus.C bills referencing those cards and copies each result column into a
 * same-named entry field. fillDepreForcastTab is called separately with card ids, depreciation use
 * and org supplied by the caller, and clears and refills depreforecast_entry.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 财务卡片的业务记录页签：引用该资产的已审核业务单据（超链接打开），以及折旧预测。
 */
public class BusinessRecordSectionHandler {

    /** 当前版本财务卡片的到期期间 */
    private static final long OPEN_END_PERIOD = 99999999999L;

    private final AbstractBillPlugIn plugin;
    private final IFormView view;

    public BusinessRecordSectionHandler(AbstractBillPlugIn plugin, IFormView view) {
        this.plugin = plugin;
        this.view = view;
    }

    /**
     * 填充变动记录分录：引用该卡片实物卡片（同一 masterid 的各版本）的已审核分拆单（含分拆后卡片）、变更单、清理单、
     * 调入单，以及与卡片折旧用途相同的减值单、折旧调整单；每行记单据编号和超链接打开的单据 id。
     * 未关联实物卡片（新卡片）时各分录为空。
     */
    public void handle() {
        DynamicObject realCard = (DynamicObject) plugin.getModel().getValue("realcard");
        List<Object> realCardIds = new ArrayList<>();
        if (realCard != null) {
            // Matching on masterid collects the ids of all versions, so bills that cite an older
            // version are listed too.
            for (DynamicObject card : QueryServiceHelper.query("fa_card_real", "id", new QFilter[] {new QFilter("masterid", "=", realCard.getLong("masterid"))})) {
                realCardIds.add(card.get("id"));
            }
        }
        // Only the impairment and depreciation-adjustment fills receive this id; passing null to
        // the others leaves them unfiltered by use.
        Object depreUseId = plugin.getModel().getValue("depreuse_id");
        fill("entrysplibill", "fa_assetsplitbill", "splitentry.realcard", null, realCardIds,
                "id spli_billid, billno spli_billno, splitentry.afterrealcard spli_afterid, splitentry.afterrealcard.number spli_afternumber");
        fill("entrychangebill", "fa_change_dept", "fieldentry.realcard1", null, realCardIds, "id changebillid, billno changebillnumber");
        fill("entryclearbill", "fa_clearbill", "detail_entry.realcard", null, realCardIds, "id clearbillid, billno clearbillnumber");
        fill("dispatch_entry", "fa_dispatch_in", "dispatchentry.realcard", null, realCardIds, "id dispatchbillid, billno dispatchbillnumber");
        fill("entrydevalbill", "fa_asset_devalue", "changebillentry.realcard", depreUseId, realCardIds, "id devalueid, billno devaluebillno");
        fill("depreadjustentry", "fa_depreadjustbill", "adjustentry.realcard", depreUseId, realCardIds, "id depreadjustid, billno depreadjustbillno");
    }

    /** 分录重填为单据查询结果：查询列的别名即分录字段名 */
    private void fill(String entryKey, String billEntity, String cardField, Object depreUseId, List<Object> realCardIds, String columns) {
        // Rows must reference one of the card ids and carry BillStatus.C.
        QFilter filter = new QFilter(cardField, "in", realCardIds).and(new QFilter("billstatus", "=", BillStatus.C.toString()));
        if (depreUseId != null) {
            filter.and(new QFilter("depreuse", "=", depreUseId));
        }
        DynamicObjectCollection rows = plugin.getModel().getEntryEntity(entryKey);
        // Cleared first so calling handle again does not duplicate rows.
        rows.clear();
        for (DynamicObject bill : QueryServiceHelper.query(billEntity, columns, filter.toArray())) {
            DynamicObject row = rows.addNew();
            // Copies by property name, so each alias in columns, e.g. billno changebillnumber,
            // must be a field of the entry.
            for (IDataEntityProperty column : bill.getDynamicObjectType().getProperties()) {
                row.set(column.getName(), bill.get(column.getName()));
            }
        }
        view.updateView(entryKey);
    }

    /**
     * 折旧预测（depreforecast_entry）：这些实物卡片在该折旧用途、核算组织下的当前财务卡片，从账簿当前期间起的各剩余期间
     * （预计使用期间数 - 已折旧期间数）平均分摊应计折旧额（净值 - 减值准备 - 预计净残值），每期按剩余额除以剩余期数、
     * 按本位币精度取整，最后一期取余额；每行为期间、折旧额、累计折旧、净值。期间未维护到的部分不预测；
     * 工作量法（类型 5）卡片各期工作量未知，不预测。
     */
    public void fillDepreForcastTab(List<Long> realCardIds, long depreUseId, long orgId) {
        DynamicObjectCollection rows = plugin.getModel().getEntryEntity("depreforecast_entry");
        rows.clear();
        // Besides the end-period filter, results are limited to the caller's cards, depreciation
        // use and org.
        DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_fin",
                "assetbook,depremethod,basecurrency,originalval,accumdepre,decval,preresidualval,preusingamount,depredamount",
                new QFilter[] {new QFilter("realcard", "in", realCardIds), new QFilter("depreuse", "=", depreUseId),
                        new QFilter("org", "=", orgId), new QFilter("endperiod", "=", OPEN_END_PERIOD)});
        for (DynamicObject card : cards) {
            DynamicObject curPeriod = (DynamicObject) card.get("assetbook.curperiod");
            // A book without a current period gives no starting point for the forecast, so the
            // card is skipped.
            if (curPeriod == null || "5".equals(card.getString("depremethod.type"))) {
                continue;
            }
            // Periods of the book's type from the current period onward, sorted by begindate so
            // index i is the i-th remaining period.
            DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,begindate", new QFilter[] {
                    new QFilter("periodtype", "=", card.getLong("assetbook.periodtype_id")),
                    new QFilter("begindate", ">=", curPeriod.getDate("begindate"))}, "begindate");
            // intValue drops any fraction; zero or negative remaining periods produce no rows.
            int remain = card.getBigDecimal("preusingamount").subtract(card.getBigDecimal("depredamount")).intValue();
            int scale = card.getInt("basecurrency.amtprecision");
            BigDecimal accumDepre = card.getBigDecimal("accumdepre");
            // Net worth subtracts only accumulated depreciation; impairment and residual value
            // reduce left, the amount still to depreciate.
            BigDecimal netWorth = card.getBigDecimal("originalval").subtract(accumDepre);
            BigDecimal left = netWorth.subtract(card.getBigDecimal("decval")).subtract(card.getBigDecimal("preresidualval"));
            for (int i = 0; i < remain && i < periods.length; i++) {
                // Example with scale 2: left 100.00 over 3 periods gives 33.33, then 66.67/2 =
                // 33.34, then 33.33/1 = 33.33, summing to exactly 100.00 because each step divides
                // what remains.
                BigDecimal depre = left.divide(BigDecimal.valueOf(remain - i), scale, RoundingMode.HALF_UP);
                left = left.subtract(depre);
                accumDepre = accumDepre.add(depre);
                netWorth = netWorth.subtract(depre);
                // Rows from all cards are appended, in load order, to one entry.
                DynamicObject row = rows.addNew();
                row.set("forecastperiod", periods[i].getPkValue());
                row.set("forecastdepre", depre);
                row.set("forecastaccumdepre", accumDepre);
                row.set("forecastnetworth", netWorth);
            }
        }
    }
}
