/*
 * Runs the fixed-asset devaluation bill form. It keeps the header's organization, depreciation
 * purpose, devaluation period, business date and currency in line with the asset book for that
 * organization and purpose, and fills each detail row's financial card, net worth and accumulated
 * devaluation from the physical card picked on it. F7 filters and checks limit which
 * organizations, purposes and physical cards can be chosen, and propertyChanged re-derives the
 * dependent fields whenever one of these changes. The bill number comes from the code rule:
 * afterBindData shows or locks it, and the first save or submit of an unstored bill draws it
 * again. Import runs in two steps: beforeImportData turns card numbers into ids, and
 * afterImportData resolves periods, cards, amounts and dates, then validates.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.coderule.CodeRuleService;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.factory.FaChangeBillDaoFactory;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.validator.AssetDeValueValidator;
import kd.fi.fa.common.util.Fa;

/** 固定资产减值清单表单插件 */
public class FaDeValueAsset extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Starts true, so genNumber called from afterBindData only locks or pre-fills the number
     * field. beforeDoOperation sets it to false on the first save or submit of a bill not yet
     * stored, and genNumber then draws numbers from the rule and checks them for duplicates.
     */
    private boolean whenLoadData = true;
    private static final String DEV1 = "2";
    private static final String DEV2 = "3";
    private static final String DEV4 = "4";

    private static Log logger = LogFactory.getLog(FaDeValueAsset.class);

    /**
     * Columns loaded for a financial card. networth and decval feed the row amounts, and
     * bizperiod, assetbook and number are needed to find the previous version of the same card.
     * queryFinCard uses the same list.
     */
    static String[] selectFields = new String[] {"id", "originalval", "netamount", "networth", "monthdepre", "monthdeprechg",
            "preresidualval", "accumdepre", "decval","currency", "depreuse", "bizperiod","assetbook","number"};

    static String[] selectImportFields = new String[] {"id", "assetcat", "originalval", "netamount", "networth", "monthdepre", "monthdeprechg",
            "preresidualval", "accumdepre", "decval","currency", "depreuse", "bizperiod","assetbook","number"};

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners("devalue_depttoolbarap");

        // 变动资产引用固定资产卡片：注册F7查询过滤值对象（过滤条件：不包括变动单已经存在的卡片）
        BasedataEdit realCardCtr = (BasedataEdit)this.getControl("realcard");
        // Collects the physical cards already on the detail rows, skipping empty rows, and adds
        // them as a not-in filter beside the header organization, so the picker cannot offer a
        // card that is already on this bill. The same control is also bound to beforeF7Select
        // below, which checks the purpose and book before the list opens.
        realCardCtr.addBeforeF7SelectListener(e -> {
            // 已经存在的固定资产ID
            IDataModel model = getModel();
            int changeEntryRows = model.getEntryRowCount("changebillentry");
            Set<Object> realCardIds = new HashSet<>();
            for (int i = 0; i < changeEntryRows; i++) {
                DynamicObject realCard = (DynamicObject) model.getValue("realcard", i);
                if(realCard != null){
                    realCardIds.add(realCard.getPkValue());
                }
            }

            QFilter filter = new QFilter("id", "not in", realCardIds);
            // org_id is the raw id of the header organization, so the list only shows that
            // organization's cards.
            QFilter orgFilter = new QFilter("org", "=", getModel().getValue("org_id"));
            ListShowParameter showParam = (ListShowParameter)e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().add(filter);
            filterParam.getQFilters().add(orgFilter);
        });

        OrgEdit orgF7 = (OrgEdit)this.getControl("org");
        if (null != orgF7) {
            orgF7.setIsOnlyDisplayOrgLeaves(true);// 核算组织F7仅显示叶子节点
            orgF7.addBeforeF7SelectListener(this);
        }
        // 折旧用途F7绑定过滤
        BasedataEdit depreuseidF7 = (BasedataEdit)this.getControl("depreuse");
        depreuseidF7.addBeforeF7SelectListener(this);

        BasedataEdit realCardF7 = (BasedataEdit)this.getControl("realcard");
        realCardF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();

        DynamicObject org = (DynamicObject)model.getValue("org");
        if (org != null) {
            // Only the first entry of a multi-step setup: the purpose must be filled before the
            // book, period, dates and currency can be derived from it.
            this.logger.info("org:" + org.toString());
            // Any failure inside, including a book with no current period, is caught and shown as
            // an error notification, so the new bill still opens with whatever was set before the
            // failure.
            try {
                // 折旧用途赋值
                this.updateToDepreuse(org);
                DynamicObject depreuse = (DynamicObject)model.getValue("depreuse");
                if (depreuse != null && depreuse.getLong("id") != 0L) {
                    // 根据组织+折旧用途 取 资产账簿
                    DynamicObject[] assetBook = FaAssetBookDaoFactory.getInstance()
                        .query(new QFilter[] {new QFilter("org", "=", org.getPkValue()), new QFilter("depreuse", "=", depreuse.getLong("id"))});
                    // 取出当前账簿期间
                    DynamicObject curperiod = assetBook[0].getDynamicObject("curperiod");
                    // A book without a current period gives no devaluation period, so creation
                    // stops here with a localized business error, which the catch below shows.
                    if (curperiod == null) {
                        throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u8d44\u4ea7\u8d26\u7c3f\u672a\u8bbe\u7f6e\u51cf\u503c\u671f\u95f4", "FaDeValueAsset_5", "fi-fa-formplugin"));
                    }
                    // 取下一期
                    DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curperiod, 1);
                    // When the current period is the last one known, its own dates stand in for
                    // the next period. The devaluation date window then covers a single period.
                    if (nextPeriod == null) {
                        nextPeriod = curperiod;
                    }
                    // 赋值业务期间
                    getModel().setValue("devalueperiod", curperiod.getPkValue());
                    // 赋值业务日期
                    getModel().setValue("businessdate", curperiod.getDate("enddate"));
                    // Only row 0 gets a default here. If periods are months and the current one is
                    // March, devalueperiod is March, businessdate is March's end date, and the
                    // first row's bizdate is April's begin date.
                    getModel().setValue("bizdate", nextPeriod.getDate("begindate"), 0);
                    // 本位币主表赋值为资产账簿的本位币
                    this.setCurrency();
                    this.setBizDateRange(curperiod, nextPeriod);
                } else {
                    // With no purpose there is no book to read a period from, so any earlier
                    // period is cleared.
                    model.setValue("devalueperiod", null);
                }
            } catch (Exception exc) {
                getView().showErrorNotification(exc.getMessage());
            } finally {
                super.afterCreateNewData(e);
            }
        }
    }

    /** 
     * @description: 根据核算组织的主账簿为折旧用途赋值
     * @param org : 核算组织
     * @return :  void
     */
    private void updateToDepreuse(DynamicObject org) {
        // 根据组织取主账簿
        DynamicObject assetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(org.getPkValue());
        // 主账簿查到并且主账簿是启用状态，设置折旧用途的值
        if (assetBook != null && "1".equals(assetBook.getString("enable"))) {
            // Only an enabled main book sets the purpose. With no main book, or a disabled one,
            // the existing purpose stays as it is.
            getModel().setValue("depreuse", assetBook.getDynamicObject("depreuse").getPkValue());
        }
    }

    /**
     * Adds list filters per picked field. Organizations are limited to those with enabled books
     * that the user may use for this bill type. Purposes are limited to those of the
     * organization's audited books. For physical cards it only checks preconditions and throws a
     * business error when no purpose is chosen, no audited book matches, or the book has no
     * current period. The card filter itself is added by the lambda in registerListener.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String f7Name = arg.getProperty().getName();
        // 获取当前资产账簿信息
        DynamicObject assetBookOrg = (DynamicObject)getModel().getValue("org");
        ListShowParameter cardF7Param = (ListShowParameter)arg.getFormShowParameter();
        ListFilterParameter listFilterParameter = cardF7Param.getListFilterParameter();
        switch (f7Name) {
            // 组织F7过滤
            case "org":
                List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_asset_devalue");
                listFilterParameter.getQFilters().add(new QFilter("id", "in", orgIds));
                break;
            case "depreuse":
                DynamicObject[] assetBooks = FaAssetBookDaoFactory.getInstance().query(new QFilter[] {new QFilter("org", "=", assetBookOrg.getPkValue()),
                        new QFilter("status", "=", BillStatus.C.toString())});
                // Each audited book of the organization gives the id of its purpose. These ids
                // become the only purposes the list may show.
                Object[] ids = Stream.of(assetBooks).map(v -> v.getDynamicObject("depreuse").getPkValue()).collect(Collectors.toList()).toArray();
                listFilterParameter.getQFilters().add(new QFilter("id", "in", ids));
                break;
            // 实物卡片F7过滤
            case "realcard":
                DynamicObject depreuse = (DynamicObject)getModel().getValue("depreuse");
                // 判断用途为空
                if (depreuse != null && depreuse.getLong("id") != 0L) {
                    // 通过组织和用途取资产账簿
                    DynamicObject[] assetBook = FaAssetBookDaoFactory.getInstance()
                        .query(new QFilter[] {new QFilter("org", "=", assetBookOrg.getPkValue()), new QFilter("status", "=", BillStatus.C.toString()),
                                new QFilter("depreuse", "=", depreuse.getPkValue())});
                    // The realcard list opens only when an audited book exists for the
                    // organization and purpose and that book has a current period. Otherwise the
                    // user is stopped with a localized business error before the list appears.
                    if (assetBook == null || assetBook.length == 0) {
                        throw new KDBizException(ResManager.loadKDString("\u83b7\u53d6\u8d44\u4ea7\u8d26\u7c3f\u51fa\u9519", "FaDeValueAsset_1", "fi-fa-formplugin"));
                    } else {
                        DynamicObject currentPeriod = assetBook[0].getDynamicObject("curperiod");
                        if (currentPeriod == null) {
                            throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u7ef4\u62a4\u8d44\u4ea7\u7ec4\u7ec7\u7684\u542f\u7528\u671f\u95f4\uff01", "FaDeValueAsset_2", "fi-fa-formplugin"));
                        }
                    }
                } else
                    throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6298\u65e7\u7528\u9014", "FaDeValueAsset_0", "fi-fa-formplugin"));
                break;
            default:
                break;
        }

    }

    /**
     * Reacts to edits. A new purpose re-derives the period, date, date range and currency and
     * clears the details. An organization may not be emptied. A physical card fills the row's
     * financial card and amounts. A decval edit re-sums the header total. Other fields go to the
     * base class.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changeProperty = e.getProperty().getName();
        // Only the first entry of the change set is read. Its row index and its old and new values
        // drive every branch below.
        ChangeData changeData = e.getChangeSet()[0];
        // 获取当前资产账簿信息
        DynamicObject assetBookOrg = (DynamicObject)getModel().getValue("org");
        IDataModel model = this.getModel();
        switch (changeProperty) {
            case "depreuse": // 修改折旧用途，重新带出减值期间并清空明细
                DynamicObject newValue = (DynamicObject)changeData.getNewValue();
                // Same derivation as afterCreateNewData, except that row dates are not reset here.
                // Only the allowed date range changes.
                if (newValue != null && newValue.getLong("id") != 0L) {
                    DynamicObject[] assetBook = FaAssetBookDaoFactory.getInstance()
                        .query(new QFilter[] {new QFilter("org", "=", assetBookOrg.getPkValue()), new QFilter("depreuse", "=", newValue.getLong("id"))});
                    DynamicObject curperiod = assetBook[0].getDynamicObject("curperiod");
                    if (curperiod == null) {
                        throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u8d44\u4ea7\u8d26\u7c3f\u672a\u8bbe\u7f6e\u51cf\u503c\u671f\u95f4", "FaDeValueAsset_5", "fi-fa-formplugin"));
                    }
                    // 取下一期
                    DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curperiod, 1);
                    if (nextPeriod == null) {
                        nextPeriod = curperiod;
                    }
                    getModel().setValue("devalueperiod", curperiod.getPkValue());
                    getModel().setValue("businessdate", curperiod.getDate("enddate"));
                    this.setBizDateRange(curperiod, nextPeriod);
                    // 账簿本位币赋值到主表
                    this.setCurrency();
                } else {
                    getModel().setValue("devalueperiod", null);
                }
                // 清空明细
                getModel().deleteEntryData("changebillentry");
                // The deleted rows held cards and amounts chosen under the old purpose, so the
                // header total is reset to zero to match the now empty entry.
                getModel().setValue("decvalsum", BigDecimal.ZERO);
                break;
            case "org": // 核算组织清空给提示信息并还原
                // assetBookOrg was read after the change, so null means the user cleared the
                // field. The old value from the change set is written back.
                if (null == assetBookOrg) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e3b\u4e1a\u52a1\u7ec4\u7ec7\u4e0d\u5141\u8bb8\u6e05\u7a7a\uff01", "FaDeValueAsset_6", "fi-fa-formplugin"));
                    this.getModel().setValue("org", changeData.getOldValue());
                } else {
                    // A new organization refills the purpose from its main book and then the
                    // currency from the organization and purpose book.
                    this.updateToDepreuse(assetBookOrg);
                    this.setCurrency();
                }
                break;
            case "realcard":
                int index = changeData.getRowIndex();
                DynamicObject realCard = (DynamicObject)changeData.getNewValue();
                // Clearing the physical card clears only the row's fincard. The row's networth and
                // accumulated devaluation keep their last values.
                if (realCard == null || realCard.getLong("id") == 0L) {
                    getModel().setValue("fincard", "", index);
                    return;
                }
                DynamicObject depreuse = (DynamicObject)getModel().getValue("depreuse");
                DynamicObject devalueperiod = (DynamicObject)getModel().getValue("devalueperiod");
                // 校验实物卡片在业务日期是否有效
                Date date = (Date)model.getValue("businessdate");
                // The card is checked as current for the header organization on the header
                // business date. The one requested id is compared with the set returned. If the
                // set lacks it, the card and all row amounts are cleared and an error message is
                // shown.
                long orgId = (long)model.getValue("org_id");
                Set<Long> cardIds = new HashSet<>(1);
                cardIds.add(realCard.getLong("id"));
                Set<Long> existCards = FaUtils.getCurRealCard(date, orgId, false, cardIds);
                if (!existCards.containsAll(cardIds)) {
                    model.setValue("realcard", null, index);
                    model.setValue("fincard", null, index);
                    model.setValue("networth", null, index);
                    model.setValue("accumdevalue", null, index);
                    model.setValue("decval", null, index);
                    FaUtils.showErrorRealCardMsg(1, null, realCard, this.getView());
                    return;
                }
                // 通过实物卡片+折旧用途+业务期间+审核状态取 财务卡片
                QFilter[] filters =
                    new QFilter[] {new QFilter("realcard", "=", realCard.getPkValue()), new QFilter("bizperiod", "<=", devalueperiod.getPkValue()),
                            new QFilter("endperiod", ">", devalueperiod.getPkValue()), new QFilter("billstatus", "=", BillStatus.C.toString()),
                            new QFilter("depreuse", "=", depreuse.getPkValue())};
                // A financial card version counts for the devaluation period when its bizperiod is
                // at or before that period and its endperiod is after it. If period ids rise with
                // time, a version with bizperiod 101 and endperiod 105 matches period 103 but not
                // period 105. Only audited cards of the header purpose qualify.
                DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", Fa.join(selectFields, ","), filters);
                // Without an audited financial card for this purpose and period, the row's fincard
                // and its amounts are cleared.
                if (finCards == null || finCards.length < 1) {
                    model.setValue("fincard", null, index);
                    model.setValue("networth", null, index);
                    model.setValue("accumdevalue", null, index);
                    return;
                }
                // When several versions match, the first one loaded is used for the fincard and
                // both amounts.
                getModel().setValue("fincard", finCards[0].getPkValue(), changeData.getRowIndex());
                BigDecimal networth = BigDecimal.ZERO;
                DynamicObject bizperiodOb = finCards[0].getDynamicObject("bizperiod");
                // When the matched version began in the devaluation period itself, the net worth
                // comes instead from the version of the same card number in the same book whose
                // endperiod equals this bizperiod, which is the version it replaced. Without such
                // a version, or when the version began earlier, its own networth is used.
                if(bizperiodOb != null && bizperiodOb.getLong("id") == (Long)devalueperiod.getPkValue()){
                    // 净值
                    QFilter assetBookFilter = new QFilter("assetbook", "=", finCards[0].getLong("assetbook_id"));
                    long bizperiod = finCards[0].getLong("bizperiod_id");
                    QFilter endPeriodFilter = new QFilter("endperiod", "=", bizperiod);
                    QFilter numberFilter = new QFilter("number", "=", finCards[0].getString("number"));
                    DynamicObject preFincard = QueryServiceHelper.queryOne("fa_card_fin", "networth", new QFilter[]{assetBookFilter,endPeriodFilter, numberFilter});
                    if(preFincard != null){
                        networth = preFincard.getBigDecimal("networth");
                    }else{
                        networth = finCards[0].getBigDecimal("networth");
                    }
                }else{
                    networth = finCards[0].getBigDecimal("networth");
                }

                getModel().setValue("networth", networth, changeData.getRowIndex());
                // The accumulated devaluation shown is the card's decval as loaded.
                getModel().setValue("accumdevalue", finCards[0].getBigDecimal("decval"), changeData.getRowIndex());
                break;
            case "decval":
                // Rebuilds the total from every row instead of adding the change, so the header
                // always equals the current rows. For example, rows of 100 and 250 give a total of
                // 350.
                BigDecimal decvalsum = new BigDecimal(0);
                DynamicObjectCollection changebillentry = getModel().getEntryEntity("changebillentry");
                for (DynamicObject dynamicObject : changebillentry) {
                    decvalsum = decvalsum.add(dynamicObject.getBigDecimal("decval"));
                }
                getModel().setValue("decvalsum", decvalsum);
                break;
            default:
                super.propertyChanged(e);
                break;
        }
    }

    /**
     * 判断是否已存在核算组织、折旧用途、业务期间一致的固定资产减值清单单据
     * @return true-存在，false-不存在
     */
    private boolean isExistAssetDeval() {
        // 获取数据模型
        IDataModel model = getModel();
        // 核算组织
        DynamicObject org = (DynamicObject)model.getValue("org");
        // 折旧用途
        DynamicObject depreuse = (DynamicObject)model.getValue("depreuse");
        // 业务期间
        DynamicObject devalueperiod = (DynamicObject)model.getValue("devalueperiod");
        // 过滤条件
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", org.getPkValue()), new QFilter("depreuse", "=", depreuse.getPkValue()),
                new QFilter("id", "!=", model.getValue("id")), new QFilter("devalueperiod", "=", devalueperiod.getPkValue())};
        // 根据过滤条件判断是否存在固定资产减值清单
        return QueryServiceHelper.exists("fa_asset_devalue", filters);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IDataModel model = this.getModel();
        RowDataEntity[] rows = e.getRowDataEntities();

        // New rows default to the begin date of the next period, or of the same period when it is
        // the last. Without a devaluation period they get no default date.
        DynamicObject devaluePeriod = (DynamicObject)model.getValue("devalueperiod");
        if (devaluePeriod == null) {
            return;
        }
        DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriod(devaluePeriod.getPkValue(), 1);
        if(nextPeriod == null){
            nextPeriod = devaluePeriod;
        }
        Date begindate = nextPeriod.getDate("begindate");

        Stream.of(rows).forEach(v -> {
            int rowIndex = v.getRowIndex();
            model.setValue("bizdate", begindate, rowIndex);
        });
    }

    /**
     * getFromDatabase() false means the bill has never been stored. Only then is a number drawn at
     * save or submit.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 操作的类型
        String type = ((AbstractOperate)args.getSource()).getType();
        if (("submit".equals(type) || "save".equals(type)) && !getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            // The first save or submit of a bill switches off the load-time branch, so genNumber
            // writes a fresh number from the rule, even over the one shown when it was created.
            // A stored bill keeps its number at later saves.
            whenLoadData = false;
            genNumber(getModel().getDataEntity(), "billno");
        }
    }

    /**
     * In the load branch it locks the field when a code rule exists, and fills it only when the
     * field is blank and the view is an add view. Without a rule it shows a confirm box whose
     * callback id is noAutoNumber. In the save branch it draws a number and keeps drawing while
     * another change bill with a different id already has it.
     */
    private void genNumber(DynamicObject dataEntity, String property) {
        // The header organization's id picks which code rule applies, so the organization must be
        // set before any number is drawn.
        String mainOrgId = ((DynamicObject)getModel().getValue("org")).getPkValue().toString();
        CodeRuleService instance = CodeRuleService.getInstance(dataEntity, mainOrgId);
        if (whenLoadData) {
            if (instance.isExistRule()) {
                this.getView().setEnable(Boolean.FALSE, new String[] {property});
                if (this.isEmpty(property) && instance.isAddView()) {
                    // 新增时，赋值
                    this.getModel().setValue(property, instance.getNumber());
                }
            } else {
                this.getView()
                        .showConfirm(
                                ResManager.loadKDString(
                                        "\u8bf7\u786e\u8ba4\u5355\u636e\u5728\u5f53\u524d\u7ec4\u7ec7\u4e0b\u6709\u53ef\u7528\u7684\u7f16\u7801\u89c4\u5219",
                                        "FaDeValueAsset_7", "fi-fa-formplugin",
                                        new Object[0]),
                                MessageBoxOptions.OK,
                                new ConfirmCallBackListener("noAutoNumber", this));
            }
        } else {
            getModel().setValue(property, instance.getNumber());
            // validate number duplicate
            while (validateDuplicate(this.getModel().getDataEntity(), property)) {
                getModel().setValue(property, instance.getNumber());
            }
        }
    }

    /**
     * Runs after the data binds. It locks or fills the bill number, recomputes each row's
     * displayed net worth and accumulated devaluation from its financial card, and restricts the
     * row date picker to the devaluation period's range. It then marks the model unchanged, so
     * these display values do not count as user edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        genNumber(this.getModel().getDataEntity(), "billno");
        DynamicObjectCollection changeBillEntries = getModel().getEntryEntity("changebillentry");
        DynamicObject devaluePeriod = (DynamicObject)getModel().getValue("devalueperiod");
        for (int i = 0; i < changeBillEntries.size(); i++) {
            DynamicObject changeBillEntry = changeBillEntries.get(i);
            DynamicObject finCard =changeBillEntry.getDynamicObject("fincard");
            // 财务卡片为空时停止处理
            if (finCard == null) {
                break;
            }
            DynamicObject bizPeriod = finCard.getDynamicObject("bizperiod");
            // For a card version that began in the devaluation period, the month's depreciation is
            // added back. For example, a networth of 900 and a monthdepre of 100 show 1000. Other
            // versions show networth as stored.
            if(bizPeriod != null && bizPeriod.getLong("id") == devaluePeriod.getLong("id")){
                getModel().setValue("networth", finCard.getBigDecimal("networth").add(finCard.getBigDecimal("monthdepre")), i);
            }else {
                getModel().setValue("networth", finCard.getBigDecimal("networth"), i);
            }

            Object billstatus = getModel().getValue("billstatus");
            BigDecimal decval = changeBillEntry.getBigDecimal("decval");
            // For a bill in status C, the row's own decval is subtracted from the card's. For
            // example, a card decval of 300 and a row decval of 50 show 250. Other statuses show
            // the card's decval as it is.
            if("C".equals(billstatus)){
                getModel().setValue("accumdevalue", finCard.getBigDecimal("decval").subtract(decval), i);
            }else{
                getModel().setValue("accumdevalue", finCard.getBigDecimal("decval"), i);
            }

        }

        if(devaluePeriod != null) {
            // 取出当前账簿期间
            DynamicObject curperiod = BusinessDataServiceHelper.loadSingle(devaluePeriod.getLong("id"),"bd_period");
            // The stored period id must still load as a bd_period record. Otherwise binding stops
            // with a localized business error.
            if (curperiod == null) {
                throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u8d44\u4ea7\u8d26\u7c3f\u672a\u8bbe\u7f6e\u51cf\u503c\u671f\u95f4", "FaDeValueAsset_5", "fi-fa-formplugin"));
            }
            // 取下一期
            DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curperiod, 1);
            if (nextPeriod == null) {
                nextPeriod = curperiod;
            }
            this.setBizDateRange(curperiod, nextPeriod);
        }

        // The values written above come from stored data and are not edits. Clearing the flag
        // keeps the form from asking to save when nothing was changed.
        getModel().setDataChanged(false);
        super.afterBindData(e);
    }
    /**
     * Reads the books for the header organization and purpose through the cache and writes each
     * book's base currency to the header. With several matches the last one written remains.
     * Nothing changes when the organization or the purpose is empty.
     */
    private void setCurrency() {
        Object org = this.getModel().getValue("org");
        Object depreuse = this.getModel().getValue("depreuse");
        // 本位币赋值
        if (org != null && depreuse != null) {
            // 封装过滤条件
            QFilter orgFilter = new QFilter("org", "=", ((DynamicObject)org).getPkValue());
            QFilter depreuseFilter = new QFilter("depreuse", "=", ((DynamicObject)depreuse).getPkValue());
            Map<Object, DynamicObject> booskMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", "basecurrency", new QFilter[] {orgFilter, depreuseFilter});
            booskMap.values().stream().forEach(p -> {
                getModel().setValue("currency", p.getDynamicObject("basecurrency"));
            });
        }

    }
    /**
     * The allowed range spans from the begin of the current period to the end of the next one.
     * When there is no next period, callers pass the current period twice and the range is that
     * one period.
     */
    private void setBizDateRange(DynamicObject curperiod, DynamicObject nextPeriod){
        DateEdit bizdateEdit = (DateEdit)this.getControl("bizdate");
        bizdateEdit.setMinDate(curperiod.getDate("begindate"));
        Date nextPeriodDate = nextPeriod.getDate("enddate");
        bizdateEdit.setMaxDate(nextPeriodDate);
    }
    /**
     * True when the field value is null or blank. genNumber uses it so a number already present is
     * never overwritten in the load branch.
     */
    private boolean isEmpty(String property) {
        return!StringUtils.isNotBlank(this.getModel().getValue(property));
    }

    /**
     * Leaves out the bill's own id, so the number it already holds is not counted as a duplicate
     * of itself.
     */
    private boolean validateDuplicate(DynamicObject dataEntity, String prop) {
        Object value = dataEntity.get(prop);
        return FaChangeBillDaoFactory.getInstance().isExist(new QFilter(prop, "=", value).and(new QFilter("id", "<>", dataEntity.getPkValue())));
    }

    /**
     * Rewrites each imported row's physical card reference from number to id. It collects all card
     * numbers, looks up the ids of the card records whose id equals their masterid, and marks each
     * reference with importprop set to id. A number with no matching card gets a null id, which
     * initDataAfterImport then reports by row.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceDataMap = e.getSourceData();
        JSONObject sourceData = new JSONObject(sourceDataMap);
        JSONArray entry = sourceData.getJSONArray("changebillentry");
        Set<String> numberSet = new HashSet<>(entry.size());
        for(Object row : entry) {
            JSONObject jsonObj = new JSONObject((Map)row);
            String realCardNum = jsonObj.getJSONObject("realcard").getString("number");
            numberSet.add(realCardNum);
        }

        Map<String, Long> numAndIdMap = new HashMap<>(numberSet.size());
        // This local string hides the static selectFields within this method and holds only id and
        // number for the card lookup.
        String selectFields = String.join(", ", "id", "number");
        // The masterid condition keeps only records whose id equals their own masterid, so each
        // card number maps to one id.
        QFilter[] filters = new QFilter[] { new QFilter("number", "in", numberSet), new QFilter("id", "=", "masterid", true) };
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", selectFields, filters);
        for(DynamicObject realCard : realCards) {
            String number = realCard.getString("number");
            long id = realCard.getLong("id");
            numAndIdMap.put(number, id);
        }

        for(Object row : entry) {
            JSONObject jsonObj = new JSONObject((Map)row);
            JSONObject realCard = jsonObj.getJSONObject("realcard");
            String realCardNum = realCard.getString("number");
            realCard.put("importprop", "id");
            realCard.put("id", numAndIdMap.get(realCardNum));
        }

    }

    /**
     * Order matters. initDataAfterImport must set the period, currency and each row's fincard
     * before validation and the amount fill read them. Each row then gets its net worth, using the
     * previous version when the card began in the devaluation period, and its accumulated
     * devaluation from the card's decval. A missing row date is set to the book's current period
     * begin. Finally the bill status is set to B.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        // 初始化数据
        initDataAfterImport();
        // 校验实体数据
        boolean enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", (long)model.getValue("org_id"), false);
        List<String> errorInfo = AssetDeValueValidator.validateForImport(model.getDataEntity(), enableSumMutilVoucher);
        if (!errorInfo.isEmpty()) {
            // 拼接错误信息并展示
            String errorMsg = String.join("", errorInfo);
            throw new KDBizException(errorMsg);
        }

        // 赋值财务卡片、净值以及累计减值
        long depreUseId = (long)model.getValue("depreuse_id");
        long devaluePeriodId = ((DynamicObject)model.getValue("devalueperiod")).getLong("id");
        DynamicObjectCollection entries = (DynamicObjectCollection)model.getValue("changebillentry");
        for(DynamicObject entry : entries) {
            DynamicObject finCard = entry.getDynamicObject("fincard");
            entry.set("fincard", finCard);
            BigDecimal netWorth;
            // 若财务卡片业务期间为当前减值期间，则取上期财务卡片的净值
            if(null != finCard.getDynamicObject("bizperiod") && finCard.getDynamicObject("bizperiod").getLong("id") == devaluePeriodId){
                // 净值
                QFilter assetBookFilter = new QFilter("assetbook", "=", finCard.getLong("assetbook_id"));
                long bizPeriodId = finCard.getLong("bizperiod_id");
                QFilter endPeriodFilter = new QFilter("endperiod", "=", bizPeriodId);
                QFilter numberFilter = new QFilter("number", "=", finCard.getString("number"));
                DynamicObject preFinCard = QueryServiceHelper.queryOne("fa_card_fin", "networth", new QFilter[]{assetBookFilter,endPeriodFilter, numberFilter});
                if(preFinCard != null){
                    netWorth = preFinCard.getBigDecimal("networth");
                }else{
                    netWorth = finCard.getBigDecimal("networth");
                }
            }else{
                netWorth = finCard.getBigDecimal("networth");
            }
            entry.set("networth", netWorth);
            entry.set("accumdevalue", finCard.getBigDecimal("decval"));
            // 若业务日期未赋值，则进行赋值
            if (entry.get("bizdate") == null) {
                // The start date is cached per thread for each organization and purpose, so many
                // rows without dates cost one book query.
                long orgId = (long)model.getValue("org_id");
                Date startDate = getStartDateByOrgAndDepreUse(orgId, depreUseId);
                if (startDate == null) {
                    throw new KDBizException(ResManager.loadKDString("\u6839\u636e\u6838\u7b97\u7ec4\u7ec7\u548c\u6298\u65e7\u7528\u9014\u627e\u4e0d\u5230\u8d26\u7c3f\u6216\u8d26\u7c3f\u5f53\u524d\u671f\u95f4\u5bf9\u5e94\u7684\u4f1a\u8ba1\u671f\u95f4\u672a\u7ef4\u62a4\u3002", "FaDeValueAsset_14",
                            "fi-fa-formplugin", new Object[0]));
                }
                entry.set("bizdate", startDate);
            }
        }
        // 单据状态赋值为已提交
        model.setValue("billstatus", BillStatus.B);
    }

    /**
     * Uses a thread cache keyed by the method name followed by both ids. The query runs only on a
     * cache miss and returns the begin date of the book's current period, or null when no book
     * matches.
     */
    private Date getStartDateByOrgAndDepreUse(long orgId, long depreUseId) {
        return ThreadCache.get("getStartDateByOrgAndDepreUse" + orgId + depreUseId, () -> {
            DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", Fa.dot("curperiod", "begindate"),
                    new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
            if (assetBook != null) {
                return assetBook.getDate(Fa.dot("curperiod", "begindate"));
            }
            return null;
        }, true);
    }

    /** 
     * @description: 引入后初始化数据
     * @return :  void
     */
    private void initDataAfterImport() {
        // Header organization and purpose are required. The devaluation period becomes the current
        // period of the enabled, audited book, and the business date becomes that period's end.
        // Each row must have a physical card and a financial card valid in that period, or a
        // business error that includes the row's seq is thrown.
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject)model.getValue("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002", "FaDeValueAsset_8", "fi-fa-formplugin", new Object[0]));
        }
        DynamicObject depreUse = (DynamicObject)model.getValue("depreuse");
        if (depreUse == null) {
            throw new KDBizException(ResManager.loadKDString("\u6298\u65e7\u7528\u9014\u4e0d\u80fd\u4e3a\u7a7a\u3002", "FaDeValueAsset_9", "fi-fa-formplugin", new Object[0]));
        }
        DynamicObject currentPeriod = queryCurrentPeriod(org.getPkValue(), depreUse.getPkValue());
        if (currentPeriod == null) {
            throw new KDBizException(ResManager.loadKDString("\u8d44\u4ea7\u8d26\u7c3f\u672a\u8bbe\u7f6e\u5f53\u524d\u671f\u95f4\u3002", "FaDeValueAsset_10", "fi-fa-formplugin", new Object[0]));
        }
        model.setValue("devalueperiod", currentPeriod.getPkValue());
        this.setCurrency();
        model.setValue("businessdate", currentPeriod.getDate("enddate"));
        DynamicObjectCollection entry = (DynamicObjectCollection)model.getValue("changebillentry");
        for(DynamicObject row : entry) {
            int seq = row.getInt("seq");
            DynamicObject realCard = row.getDynamicObject("realcard");
            if (realCard == null) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u672a\u627e\u5230\u5bf9\u5e94\u7684\u5b9e\u7269\u5361\u7247\u3002", "FaDeValueAsset_11", "fi-fa-formplugin", new Object[0]), seq));
            }
            DynamicObject finCard = queryFinCard(realCard.getString("number"), currentPeriod.getLong("id"), depreUse.getLong("id"));
            if (finCard == null) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u672a\u627e\u5230\u5bf9\u5e94\u7684\u8d22\u52a1\u5361\u7247\u3002", "FaDeValueAsset_12", "fi-fa-formplugin", new Object[0]), seq));
            }
            // seq counts from 1 while row indexes count from 0, so the row with seq 3 is written
            // at index 2.
            model.setValue("fincard", finCard.getPkValue(), seq - 1);
        }
    }

    /**
     * 通过实物卡片编码、期间id、折旧用途id取财务卡片
     * @param assetNumber
     * @param devaluePeriodId
     * @param depreUseId
     * @return
     */
    private DynamicObject queryFinCard(String assetNumber, Long devaluePeriodId, Long depreUseId) {
        // Matches the financial card by the card number instead of the physical card id, using the
        // same period window, audit status and purpose as the realcard branch of propertyChanged.
        // It returns null when nothing matches, and the caller reports that per row.
        QFilter[] filters = new QFilter[] {new QFilter("number", "=", assetNumber), new QFilter("bizperiod", "<=", devaluePeriodId),
                new QFilter("endperiod", ">", devaluePeriodId), new QFilter("billstatus", "=", BillStatus.C.toString()),
                new QFilter("depreuse", "=", depreUseId)};
        return BusinessDataServiceHelper.loadSingle("fa_card_fin", Fa.join(selectFields, ","), filters);
    }

    /**
     * 通过核算组织+折旧用途+状态取 当前期间. 若当前账簿不存在，则抛出异常
     * @param orgId
     * @param depreUseId
     * @return
     */
    private DynamicObject queryCurrentPeriod(Object orgId, Object depreUseId) {
        String selectFields = "curperiod";
        // Unlike the other book lookups here, this one also requires the book to be enabled. A
        // missing book throws, but a book without a current period returns null, and
        // initDataAfterImport reports that case.
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId), new QFilter("enable", "=", "1"),
                new QFilter("status", "=", BillStatus.C)};
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingle("fa_assetbook", selectFields, filters);
        if (assetBook == null) {
            throw new KDBizException(
                    ResManager.loadKDString("\u672a\u627e\u5230\u6838\u7b97\u7ec4\u7ec7\u3001\u6298\u65e7\u7528\u9014\u5bf9\u5e94\u7684\u8d44\u4ea7\u8d26\u7c3f\u3002", "FaDeValueAsset_13", "fi-fa-formplugin", new Object[0]));
        }
        return assetBook.getDynamicObject("curperiod");
    }

}
