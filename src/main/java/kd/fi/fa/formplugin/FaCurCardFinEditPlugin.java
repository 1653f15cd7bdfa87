/*
 * Backs the financial asset card edit form. It checks imported rows against stored cards, sets up
 * fields and visibility when a card is loaded and bound, and recomputes amounts through
 * FinCardCalc when fields change. Switching depreuse is coordinated through the page cache:
 * beforePropertyChanged records the intended or refused value, then propertyChanged or
 * confirmCallBack either reverts it or loads the card for the new depreuse with createNewData.
 * When the form is embedded in an fa_asset_card or fa_asset_initcard parent, the real card is the
 * parent's data entity. In that case the cards per depreuse live in the parent's page cache as a
 * Base64-serialized map.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.calc.DataModelWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.formplugin.importhandler.FinCardImportHandler;

/**
 * Form plugin that also receives hyperlink clicks from the six business-record entry grids
 * registered in registerListener.
 */
public class FaCurCardFinEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Key of the title panel container that setFinDate locks when the book's current period is
     * unusable and unlocks otherwise.
     */
    private static final String title = "titlepanelflex";
    /**
     * Used when initData fails during afterBindData and when the forecast tab finds no real card.
     */
    private static final Log logger = LogFactory.getLog(FaCurCardFinEditPlugin.class);

    /**
     * Runs for each newly created card, so endperiod_id already holds this fixed value on first
     * display and on a save without edits.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel thisModel = getModel();

        thisModel.setValue("endperiod_id", 99999999999L);
    }

    /**
     * Validates imported rows before they are written. It works in two passes: the first gathers
     * numeric ids so all stored fa_card_fin rows come back in one query, and the second compares
     * each row with its stored card. Each failed check calls addCancelMessage for row index i, so
     * one row can collect several messages. Rows whose id is missing or not numeric get no stored
     * card, so only the presence checks run for them. For example, if row 3 has id "123" and its
     * stored org number is "A01" while the import says "A02", row 3 gets the org message.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        BillModel model = (BillModel)e.getSource();
        String entityKey = model.getDataEntityType().getName();
        // The initial-card entity skips the bill-status check further down.
        boolean isInitCard = "fa_initcard_fin".equals(entityKey);
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // The set removes duplicate ids; its capacity is the row count.
        Set<Long> finCardIds = new HashSet<Long>(sourceDataList.size());
        for(Map<String, Object> sourceData : sourceDataList) {
            JSONObject data = new JSONObject(sourceData);
            String id = data.getString("id");
            // Guards Long.parseLong; a non-numeric id is silently left out of the lookup.
            if(StringUtils.isNumeric(id)) {
                finCardIds.add(Long.parseLong(id));
            }
        }

        String selectFields = "id, org.number, depreuse.number, number, billstatus";
        // The selected fields are exactly the ones the second loop compares: org number, depreuse
        // number, card number and bill status.
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFields,
                new QFilter("id", "in", finCardIds).toArray());
        // Keyed by the id as a string, so it matches the JSON id string read in the second loop.
        Map<String, DynamicObject> finCardMap = finCards.stream()
                .collect(Collectors.toMap(v -> v.getString("id"), v -> v));
        // Each row is checked independently; one row's messages do not stop the checks on later
        // rows.
        for(int i = 0; i < sourceDataList.size(); i++) {
            Map<String, Object> sourceData = sourceDataList.get(i);
            JSONObject data = new JSONObject(sourceData);
            String id = data.getString("id");
            DynamicObject finCard = finCardMap.get(id);
            String number = data.getString("number");
            // A blank asset number always cancels the row. A non-blank number must equal the
            // stored card's number when that card exists.
            if (StringUtils.isBlank(number)){
                e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：请填写“资产编码”。","FaCurCardFinEditPlugin_0","fi-fa-formplugin"),number));
            } else if(finCard != null) {
                String cardNumber = finCard.getString("number");
                if (!number.equals(cardNumber)){
                    e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：“资产编码”不允许修改。","FaCurCardFinEditPlugin_19","fi-fa-formplugin"),number));
                }
            }
            JSONObject org = data.getJSONObject("org");
            if(org == null){
                e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：请填写“核算组织”。","FaCurCardFinEditPlugin_1","fi-fa-formplugin"),number));
            } else if(finCard != null) {
                String importOrgNumber = org.getString("number");
                String cardOrgNumber = finCard.getString("org.number");
                // An empty imported org number counts as a change, the same as a different number.
                if(StringUtils.isEmpty(importOrgNumber) || !importOrgNumber.equals(cardOrgNumber)) {
                    e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：“核算组织”不允许修改。","FaCurCardFinEditPlugin_20","fi-fa-formplugin"),number));
                }
            }
            JSONObject depreUse = data.getJSONObject("depreuse");
            if(depreUse == null){
                e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：请填写“折旧用途”。","FaCurCardFinEditPlugin_2","fi-fa-formplugin"),number));
            } else if(finCard != null) {
                String importDepreUseNum = depreUse.getString("number");
                String cardDepreUseNum = finCard.getString("depreuse.number");
                if(StringUtils.isEmpty(importDepreUseNum) || !importDepreUseNum.equals(cardDepreUseNum)) {
                    e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：“折旧用途”不允许修改。","FaCurCardFinEditPlugin_21","fi-fa-formplugin"),number));
                }
            }
            // For normal cards, an existing stored card can be updated by import only while its
            // bill status is "A".
            if(!isInitCard && finCard != null) {
                String billStatus = finCard.getString("billstatus");
                if(!"A".equals(billStatus)){
                    e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：只能更新暂存状态的财务卡片。","FaCurCardFinEditPlugin_4","fi-fa-formplugin"),number));
                }
            }
        }
    }

    /**
     * After the import is accepted, FinCardImportHandler processes the imported data against this
     * bill model.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
    	new FinCardImportHandler().handleImport((BillModel) this.getModel(),e);
    }

    /**
     * Wires the listeners this plugin reacts to. These are the toolbar and link clicks, the
     * business-record tab switch that drives tabSelected, the depreuse F7 filter, and the
     * hyperlink clicks on the entry grids.
     */
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // These link fields are the ones hyperLinkClick dispatches on.
        addClickListeners("buttonap", "spli_billno", "spli_afternumber", "changebillnumber", "clearbillnumber","dispatchbillnumber","devaluebillno", "depreadjustbillno");	//，“分拆”、“分拆后资产”、“变更”、“处置”、“调拨”、“资产评估”、“折旧费用调整”单据编号单击事件
        addItemClickListeners("tbmain");
        Tab bizTab = this.getControl("tb_bissinessrecord");
        // Tab switches on tb_bissinessrecord go to tabSelected, which fills the depreciation
        // forecast on demand.
        bizTab.addTabSelectListener(this::tabSelected);
        IDataModel model = this.getModel();
        BasedataEdit depreuseF7 = this.getControl("depreuse");
        // Before the depreuse picker opens, its list is narrowed to the depreuses of the asset
        // books that belong to the card's current org.
        depreuseF7.addBeforeF7SelectListener((e) -> {
            long org = (Long)model.getValue("org_id");
            QFilter orgf = new QFilter("org", "=", org);
            // Each fa_assetbook row of the org contributes its depreuse id. Repeated ids do no
            // harm inside the "in" filter.
            DynamicObjectCollection depreuses = QueryServiceHelper.query("fa_assetbook", "depreuse", new QFilter[]{orgf});
            List<Object> depreuseidList = new ArrayList();

            for (DynamicObject depu : depreuses) {
                Object depreuseid = depu.get("depreuse");
                depreuseidList.add(depreuseid);
            }

            QFilter filter = new QFilter("id", "in", depreuseidList);
            ListShowParameter listShowp = (ListShowParameter)e.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowp.getListFilterParameter();
            // The filter is appended to the list's existing QFilters, so it narrows any filters
            // already present rather than replacing them.
            listFilterParameter.getQFilters().add(filter);
        });
        FaUtils.showDepreAnalyzeButton(this, "depre_entry");
        EntryGrid entrysplibill = (EntryGrid)this.getControl("entrysplibill");
        // Each grid reports link clicks to this plugin's hyperLinkClick, which picks the target
        // form by field name.
        entrysplibill.addHyperClickListener(this);
        EntryGrid entryChangeBill = (EntryGrid)this.getControl("entrychangebill");
        entryChangeBill.addHyperClickListener(this);
        EntryGrid entryClearBill = (EntryGrid)this.getControl("entryclearbill");
        entryClearBill.addHyperClickListener(this);
        EntryGrid dispatchEntry = (EntryGrid)this.getControl("dispatch_entry");
        dispatchEntry.addHyperClickListener(this);
        EntryGrid devalueBillNo = (EntryGrid)this.getControl("entrydevalbill");
        devalueBillNo.addHyperClickListener(this);
        EntryGrid depreAdjustEntry = (EntryGrid)this.getControl("depreadjustentry");
        depreAdjustEntry.addHyperClickListener(this);

    }

    /**
     * Registers a client-side keyUp listener for shift+m. The client reports presses back through
     * customEvent under the event name shortCuts. beforeBindData calls this on each bind.
     */
    private void setShortCuts() {
        // 整体思路：1、获取ClientViewProxy实例；2、准备Action实参：快捷键组成的JSON数组
        // 3、获取Action矩阵类实例并添加action，setShortCuts为自定义的Action操作名
        // 4、在插件的customEvent方法中监听此Action，监听名称为shortCuts，
        // 对应eventArgs为快捷键组合[16,77]，见注1
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        // 需要监听的事件的类型，点击：click，键盘弹起：keyUp，键盘按下：keyDown
        item.put("type", "keyUp");
        // 需要监听事件的键的组合，不区分大小写
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class); //获取动态表单操作aciton的实例
        // The action argument is an array that wraps the array of shortcut definitions.
        JSONArray action = new JSONArray();
        action.add(arrayItem); //添加setShortCuts Action关联的实参
        clientViewProxy.addAction("setShortCuts", action); //添加一个名称为setShortCuts的action操作
    }

    /**
     * Handles the shortcut registered in setShortCuts. The returned key-code string identifies
     * which combination was pressed.
     */
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        if(e.getEventName().equalsIgnoreCase("shortCuts")){

            String key = e.getEventArgs();

            // 注1：根据各个组合快捷键传回的字串判断哪组快捷键被触发
            if("[16,77]".equals(key)) { //其他组合可通过监听此处返回值
                // This is the path in this class that makes fetchdepreinfo visible. beforeBindData
                // hides it again on each bind.
                this.getView().setVisible(Boolean.TRUE, new String[]{"fetchdepreinfo"});
            }
        }
    }

    /**
     * The fetchdepreinfo toolbar item opens fa_deprehelp in a new window. It passes the card's
     * asset book id and a one-element set holding the real card's master id.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("fetchdepreinfo".equals(itemKey)) {
            IDataModel model = getModel();
            DynamicObject dataEntity = model.getDataEntity();
            long bookid = dataEntity.getLong("assetbook_id");
            Object masterId = dataEntity.get("realcard.masterid");
            Set<Object> masterIdSet = new HashSet();
            masterIdSet.add(masterId);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fa_deprehelp");
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            // The target form receives this map as the custom parameter "data", with the keys
            // assetBookId and masterids.
            Map data = new HashMap();
            data.put("assetBookId", bookid);
            data.put("masterids", masterIdSet);
            parameter.setCustomParam("data", data);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Prepares the view before data is bound. It runs the business-record handler, registers the
     * shortcut, hides fetchdepreinfo, hides the forecast tab when the product feature is
     * blacklisted, picks workload or monthly fields by depreciation method, and turns on
     * showcurrency for foreign-currency cards.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //自定义变动记录处理
        new BusinessRecordSectionHandler(this, this.getView()).handle();
        //设置快捷键
        setShortCuts();
        this.getView().setVisible(Boolean.FALSE, new String[]{"fetchdepreinfo"});
        // When the "depre_forecast" feature is blacklisted for "fa", the forecast tab is hidden,
        // so tabSelected never fills it.
        if (ProductSettingServiceHelper.hasBlackFeature("fa", "depre_forecast")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tab_depreforcast"});
        }

        // With a workload method (type "5"), workload and entry_sumworkload replace
        // monthaddidepreamount. propertyChanged applies the same toggle when depremethod changes.
        if (workLoadDepreMethod()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"monthaddidepreamount"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"workload", "entry_sumworkload"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"workload", "entry_sumworkload"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"monthaddidepreamount"});
        }
        // showcurrency is switched on only when both currencies are set and their primary keys
        // differ.
        DynamicObject dynObj = this.getModel().getDataEntity();
        DynamicObject currency = dynObj.getDynamicObject("currency");
        DynamicObject basecurrency = dynObj.getDynamicObject("basecurrency");
        if (currency != null && basecurrency != null && !currency.getPkValue().equals(basecurrency.getPkValue())) {
            IDataModel model = this.getModel();
            // The value is set between beginInit and endInit so this initial flag is not handled
            // as a user edit. propertyChanged's showcurrency branch would otherwise reset currency
            // to basecurrency.
            model.beginInit();
            model.setValue("showcurrency", Boolean.TRUE);
            model.endInit();
        }

    }

    /**
     * After loading, a card that has a real card shows the fa_card_fin_realmsg form inside the
     * cardinformation container.
     */
    public void afterLoadData(EventObject e) {
        IDataModel model = getModel();
        DynamicObject dynObj = model.getDataEntity();
        DynamicObject realCurCard = (DynamicObject)dynObj.get("realcard");
        if (!StringUtils.isBlank(realCurCard)) {
            FormShowParameter showParamter = new FormShowParameter();
            showParamter.setFormId("fa_card_fin_realmsg");
            showParamter.getOpenStyle().setShowType(ShowType.InContainer);
            showParamter.getOpenStyle().setTargetKey("cardinformation");
            getView().showForm(showParamter);
        }
        // Loading and embedding the form are not user edits, so the dirty flag is cleared. Closing
        // an untouched card then asks nothing.
        getModel().setDataChanged(false);
    }

    /**
     * Any failure in initData, including the KDBizException it raises for amounts, disables
     * contentpanel, is logged and is shown as an error notification instead of stopping the form
     * from opening.
     */
    public void afterBindData(EventObject e) {
        try {
            this.initData(e);
        } catch (Throwable e1) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"contentpanel"});
            logger.info(ThrowableHelper.toString(e1));
            this.getView().showErrorNotification(e1.getMessage());
        }

    }

    /**
     * Sets up the bound card in a fixed order. It sets business-record visibility, applies the
     * policy lock on decval, sets the currency-rate state, fills zero amounts, sets depreciation
     * captions and the entry date for status "A", and applies the lease-source locks. The dirty
     * flag is cleared at the end.
     */
    private void initData(EventObject e) {
        IDataModel thisModel = getModel();

        // The business-record section is shown only for bill status C.
        if( null != getModel().getValue("billstatus") && BillStatus.C.toString().equals(getModel().getValue("billstatus").toString())){
            getView().setVisible(Boolean.TRUE, new String[]{"flex_bissinessrecord"});
        }else {
            getView().setVisible(Boolean.FALSE, new String[]{"flex_bissinessrecord"});
        }
        Long assetBookId = 0L;
        Long assetCatId = 0L;
        boolean fromDatabase = thisModel.getDataEntity().getDataEntityState().getFromDatabase();
        String formId;
        // For a stored card, the book and category ids are read from the saved fa_card_fin row
        // rather than from the model.
        if (fromDatabase) {
            DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin", Fa.join(",", new String[]{"assetbook_id", "assetcat_id"}), (new QFilter("id", "=", thisModel.getDataEntity().getLong("id"))).toArray());
            assetBookId = finCard.getLong("assetbook_id");
            assetCatId = finCard.getLong("assetcat_id");
        } else {
            assetBookId = Long.valueOf(thisModel.getDataEntity().getLong("assetbook_id"));
            assetCatId = Long.valueOf(thisModel.getDataEntity().getLong("assetcat_id"));
        }

        // The policy is looked up only when both ids are non-zero. A decpolicy of "1" locks
        // decval.
        if (assetBookId.longValue() != 0L && assetCatId.longValue() != 0L) {
            DynamicObject assetPolicyEntry = AssetPolicyUtil.getByBookAndCat(assetBookId, assetCatId);
            String decPolicy = assetPolicyEntry.getString("decpolicy");
            if ("1".equals(decPolicy)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"decval"});
            }
        }

        this.setCurrencyRateEditable();

        // Net worth and net amount are recomputed only when they are zero, so stored non-zero
        // values are kept. Any failure is wrapped with a message and reaches the catch in
        // afterBindData.
        try {
            BigDecimal netWorth = (BigDecimal)thisModel.getValue("networth");
            if (BigDecimal.ZERO.compareTo(netWorth) == 0) {
                this.setNetWorth();
            }

            BigDecimal netAmount = (BigDecimal)thisModel.getValue("netamount");
            if (BigDecimal.ZERO.compareTo(netAmount) == 0) {
                this.setNetAmount();
            }
        } catch (Throwable e1) {
            throw new KDBizException(new ErrorCode("UNKNOWN_ERR", String.format(ResManager.loadKDString("%s\r\n设置 净值 净额 失败.","FaCurCardFinEditPlugin_5","fi-fa-formplugin"), e1.getMessage())), new Object[0]);
        }

        // Sets captions and precision for the depreciation-amount fields according to the current
        // method.
        this.dynamicModifyDepreField();
        formId = ((BillView)e.getSource()).getFormId();
        // The entry date is adjusted to the book period only for status "A" cards opened outside
        // the two initial-card forms.
        if ("A".equals(this.getModel().getValue("billstatus")) && !formId.equals("fa_initcard_fin") && !formId.equals("fa_asset_cardinit_fin")) {
            this.setFinDate();
        }

        // The real card's source flag decides what stays editable. INITLEASECONTRACT locks six
        // fields, including accumdepre and addupyeardepre. LEASECONTRACT locks originalval,
        // preusingamount and depreuse.
        DynamicObject realCard = this.getRealCard();
        String sourceFlag;
        if (realCard != null) {
            if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCard.getString("sourceflag"))) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"originalval", "preusingamount", "depredamount", "accumdepre", "addupyeardepre", "depreuse"});
            } else if (SourceFlagEnum.LEASECONTRACT.name().equals(realCard.getString("sourceflag"))) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"originalval", "preusingamount", "depreuse"});
            }

            sourceFlag = realCard.getString("sourceflag");
            // Lease-sourced cards are forced to base-currency display, and the showcurrency switch
            // is locked.
            if (SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag) || SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag)) {
                this.getModel().setValue("showcurrency", false);
                this.getView().setEnable(false, new String[]{"showcurrency"});
            }
        }

        // Clears the dirty flag set by the programmatic setValue calls above.
        getModel().setDataChanged(false);
    }

    /**
     * Ties finaccountdate to the book's current period. The earliest selectable date is the
     * period's begin date, and an empty or earlier date is moved up to it. For example, a date one
     * week before the begin date becomes the begin date, while a date inside the period is kept. A
     * card without a book only gets the title panel enabled.
     */
    public void setFinDate() {
        IDataModel model = this.getModel();
        DateEdit finAccountDateEdit = this.getControl("finaccountdate");
        DynamicObject book = (DynamicObject)model.getValue("assetbook");
        if (book != null) {
            // Reads the begin date of the period referenced by the book's curperiod_id.
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate", new QFilter[]{new QFilter("id", "=", book.get("curperiod_id"))});
            if (period == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未找到账簿绑定的期间，请确认账簿当前期间是否正确","FaCurCardFinEditPlugin_6","fi-fa-formplugin"), ((DynamicObject)model.getValue("org")).getString("name")));
                // Without a usable period the title panel is locked. The last line of this method
                // unlocks it again on success or when no book is set.
                this.getView().setEnable(Boolean.FALSE, new String[]{title});
                return;
            }

            Date begindate = (Date)period.get("begindate");
            if (begindate == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s账簿的当前期间的开始日期为空，请检查账簿当前期间是否异常","FaCurCardFinEditPlugin_7","fi-fa-formplugin"), ((DynamicObject)model.getValue("org")).getString("name")));
                this.getView().setEnable(Boolean.FALSE, new String[]{title});
                return;
            }

            // setMinDate stops the date editor from offering earlier days. The check below covers
            // the value already stored.
            finAccountDateEdit.setMinDate(begindate);
            Date finaccountdate = (Date)model.getValue("finaccountdate");
            if (finaccountdate == null || finaccountdate.before(begindate)) {
                model.setValue("finaccountdate", begindate);
            }
        }

        // Reached on success and when no book is set. Both early returns above leave the panel
        // disabled.
        this.getView().setEnable(Boolean.TRUE, new String[]{title});
    }

    /**
     * Locks currencyrate when the card currency has the same number as the book's base currency
     * and unlocks it otherwise, including when the card currency is null. Without a book or base
     * currency, the current state is left untouched.
     */
    private void setCurrencyRateEditable() {
        IDataModel thisModel = getModel();
        DynamicObject dynObj = thisModel.getDataEntity();
        DynamicObject currencyObj = (DynamicObject)thisModel.getValue("currency");
        DynamicObject assetBookDO = dynObj.getDynamicObject("assetbook");
        if (assetBookDO == null) {
            return;
        }

        // The base currency comes from the asset book through the DAO, not from the card's
        // basecurrency field.
        DynamicObject baseCurrency = FaAssetBookDaoFactory.getInstance().queryCurrencyByBook(assetBookDO.getPkValue());
        if (baseCurrency == null) {
            return;
        }

        if (currencyObj != null && currencyObj.getString("number").equals(baseCurrency.getString("number"))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"currencyrate"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"currencyrate"});
        }

    }

    /**
     * Reacts to field edits. The order of the else-if chain matters. showcurrency is tested first,
     * then currency. currencyrate and originalamount both fall through to the final else, which
     * calls setPurOriginalValue. A showcurrency change on a card whose real card has source flag
     * PURCHASE matches no branch and does nothing.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        IDataModel thisModel = getModel();
        if (!FaUtils.isFieldEmpty(thisModel, "billstatus") && thisModel.getValue("billstatus").toString().equals(BillStatus.A.toString()) && "accumdepre".equalsIgnoreCase(propName)) {
            ;
        }

        // The real card is read once per change. Embedded in an asset-card parent, it is the
        // parent's data entity.
        DynamicObject realcard = this.getRealCard();
        if ("showcurrency".equalsIgnoreCase(propName) && (realcard == null || !"PURCHASE".equals(realcard.get("sourceflag")))) {
            // Toggling showcurrency either way resets currency to the base currency, also on a card
            // without a real card yet. originalval stays editable only while showcurrency is off.
            thisModel.setValue("currency", thisModel.getValue("basecurrency"));
            boolean showcurrency = (Boolean)thisModel.getValue("showcurrency");
            this.getView().setEnable(!showcurrency, new String[]{"originalval"});
        } else if ("currency".equalsIgnoreCase(propName)) {
            this.setCurrencyRate();
        } else if (!"currencyrate".equalsIgnoreCase(propName) && !"originalamount".equalsIgnoreCase(propName)) {
            // Catches property names that FaUtils.removeString_id maps to "currency", other than
            // "currency" itself, which was handled above. These recompute the residual value.
            if ("currency".equalsIgnoreCase(FaUtils.removeString_id(propName))) {
                this.setPreResidualVal();
            } else if ("originalval".equalsIgnoreCase(propName)) {
                this.setNetWorth();
                this.setPreResidualVal();
                boolean showcurrency = (Boolean)this.getModel().getValue("showcurrency");
                if (!showcurrency) {
                    thisModel.setValue("originalamount", this.getModel().getValue("originalval"));
                }
            } else if (!"accumdepre".equalsIgnoreCase(propName)) {
                // networth and decval changes recompute the net amount through the matching else
                // branch.
                if (!"networth".equalsIgnoreCase(propName) && !"decval".equalsIgnoreCase(propName)) {
                    if ("depremethod".equalsIgnoreCase(propName)) {
                        if (this.workLoadDepreMethod()) {
                            this.getView().setVisible(Boolean.TRUE, new String[]{"workload", "entry_sumworkload"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"monthaddidepreamount"});
                        } else {
                            this.getView().setVisible(Boolean.FALSE, new String[]{"workload", "entry_sumworkload"});
                            this.getView().setVisible(Boolean.TRUE, new String[]{"monthaddidepreamount"});
                        }

                        this.dynamicModifyDepreField();
                    } else if ("finaccountdate".equals(propName)) {
                        long periodType = ((DynamicObject)thisModel.getValue("assetbook")).getLong("periodtype.id");
                        DynamicObject pd = PeriodUtil.getPeriodByDate((Date)thisModel.getValue("finaccountdate"), "id", periodType);
                        Long perioid = (Long)thisModel.getValue("period_id");
                        Long bizPeriod = (Long)thisModel.getValue("bizperiod_id");
                        if (perioid == 0L && bizPeriod == 0L) {
                            return;
                        }

                        if (pd == null) {
                            thisModel.setValue("finaccountdate", e.getChangeSet()[0].getOldValue());
                            this.getView().showTipNotification(ResManager.loadKDString("请维护入账日期对应的期间","FaCurCardFinEditPlugin_8","fi-fa-formplugin"));
                            return;
                        }

                        // Both period fields receive the same period id found for the new date.
                        thisModel.setValue("period", pd.get("id"));
                        thisModel.setValue("bizperiod", pd.get("id"));
                        this.setCurrencyRate();
                    } else if ("depreuse".equals(propName)) {
                        // Puts back a depreuse value that beforePropertyChanged refused. An empty
                        // or missing cache entry means the change was accepted. The key is not
                        // cleared here; beforePropertyChanged clears it when the reset comes back.
                        String depreuse = this.getPageCache().get("depreuse");
                        if (depreuse == null || depreuse.equals("")) {
                            return;
                        }

                        thisModel.setValue("depreuse", Long.parseLong(this.getPageCache().get("depreuse")));
                    }
                } else {
                    this.setNetAmount();
                }
            } else {
                this.setNetWorth();
            }
        } else {
            // Reached for currencyrate and originalamount edits, which recompute the purchase
            // original value.
            this.setPurOriginalValue();
        }

    }

    /**
     * Switches the two depreciation-quantity fields between workload wording and period-count
     * wording. It also pushes the same control metadata to both fields: under a workload method
     * that is the workload unit's precision as a string, and otherwise "0". For example, a unit
     * with precision 2 sends "2" to both depredamount and preusingamount.
     */
    private void dynamicModifyDepreField() {
        IFormView formView = this.getView();
        Map<String, Object> item = new HashMap();
        Map<String, Object> sc = new HashMap();
        // A workload method without a workloadunit keeps precision 0.
        if (this.workLoadDepreMethod()) {
            DynamicObject workloadunit = (DynamicObject)formView.getModel().getValue("workloadunit");
            int precision = 0;
            if (workloadunit != null) {
                precision = (Integer)workloadunit.get("precision");
            }

            sc.put("sc", String.valueOf(precision));
            DecimalEdit amountEdit = (DecimalEdit)formView.getControl("preusingamount");
            amountEdit.setCaption(new LocaleString(ResManager.loadKDString("预计总工作量","FaCurCardFinEditPlugin_9","fi-fa-formplugin")));
            ((Label)formView.getControl("labelap1")).setText(ResManager.loadKDString("预计总工作量","FaCurCardFinEditPlugin_9","fi-fa-formplugin"));
            // In the workload layout the labelap7 suffix is blanked and labelap6 shows
            // accumulated-depreciation wording. The period-count layout fills both labels with the
            // period suffix.
            FieldEdit sumEdit = (FieldEdit)formView.getControl("depredamount");
            ((Label)formView.getControl("labelap7")).setText("");
            sumEdit.setCaption(new LocaleString(ResManager.loadKDString("累计工作量","FaCurCardFinEditPlugin_10","fi-fa-formplugin")));
            ((Label)formView.getControl("labelap3")).setText(ResManager.loadKDString("累计工作量","FaCurCardFinEditPlugin_10","fi-fa-formplugin"));
            ((Label)formView.getControl("labelap6")).setText(ResManager.loadKDString("累计折旧","FaCurCardFinEditPlugin_11","fi-fa-formplugin"));
        } else {
            sc.put("sc", "0");
            DecimalEdit amountEdit = (DecimalEdit)formView.getControl("preusingamount");
            amountEdit.setCaption(new LocaleString(ResManager.loadKDString("预计使用期间数","FaCurCardFinEditPlugin_12","fi-fa-formplugin")));
            ((Label)formView.getControl("labelap1")).setText(ResManager.loadKDString("预计使用","FaCurCardFinEditPlugin_13","fi-fa-formplugin"));
            ((Label)formView.getControl("labelap7")).setText(ResManager.loadKDString("期","FaCurCardFinEditPlugin_14","fi-fa-formplugin"));
            FieldEdit sumEdit = (FieldEdit)formView.getControl("depredamount");
            sumEdit.setCaption(new LocaleString(ResManager.loadKDString("已折旧期间数","FaCurCardFinEditPlugin_15","fi-fa-formplugin")));
            ((Label)formView.getControl("labelap3")).setText(ResManager.loadKDString("已折旧","FaCurCardFinEditPlugin_16","fi-fa-formplugin"));
            ((Label)formView.getControl("labelap6")).setText(ResManager.loadKDString("期","FaCurCardFinEditPlugin_14","fi-fa-formplugin"));
        }

        // The same map object goes to both controls, so the two fields always receive identical
        // metadata.
        item.put("item", sc);
        formView.updateControlMetadata("depredamount", item);
        formView.updateControlMetadata("preusingamount", item);
    }

    /**
     * Returns true only when a depremethod is set and its type is "5". A missing method or type
     * returns false.
     */
    private boolean workLoadDepreMethod() {
        DynamicObject depreDynamic = (DynamicObject)this.getModel().getValue("depremethod");
        String depreMethodType = null;
        if (depreDynamic != null) {
            depreMethodType = depreDynamic.getString("type");
        }

        if (depreMethodType != null) {
            return "5".equals(depreMethodType);
        } else {
            return false;
        }
    }

    /**
     * Guards depreuse switches. Each depreuse has its own financial card, so a switch either loads
     * that card or is reverted. Three page-cache keys carry the state. "depreuse" holds an id for
     * propertyChanged to restore. "befDepreUse" and "aftDepreUse" hold a switch waiting for
     * confirmation. For example, on a standalone status "A" card, moving from 10 to 20 caches 10
     * and 20 and asks the user. A No answer sets depreuse back to "10", and that change returns
     * here, matches the cached 10 and clears both keys.
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        long aftId;
        if ("depreuse".equals(propName)) {
            Object aftDepreUse = e.getChangeSet()[0].getNewValue();
            DynamicObject befDepreUse = (DynamicObject)e.getChangeSet()[0].getOldValue();
            String billstatus = (String)this.getModel().getValue("billstatus");
            // Clearing the field is not allowed. The old id is cached so propertyChanged puts it
            // back.
            if (aftDepreUse == null) {
                this.getPageCache().put("depreuse", befDepreUse.getString("id"));
                return;
            }

            // The new value can arrive as a Long, a numeric String (from the reverts) or a
            // DynamicObject. Each is reduced to its id.
            aftId = 0L;
            if (aftDepreUse instanceof Long) {
                aftId = ((Long)aftDepreUse).longValue();
            } else if (aftDepreUse instanceof String) {
                aftId = Long.parseLong((String)aftDepreUse);
            } else {
                aftId = ((DynamicObject)aftDepreUse).getLong("id");
            }

            // The new id equals the pending "before" id, so this is the revert from
            // confirmCallBack coming back. The pending keys are cleared and nothing is loaded.
            String oldDepre = this.getPageCache().get("befDepreUse");
            if (oldDepre != null && oldDepre.length() > 0 && oldDepre.equals(String.valueOf(aftId))) {
                this.getPageCache().put("befDepreUse", null);
                this.getPageCache().put("aftDepreUse", null);
                return;
            }

            // A refused switch is undone by propertyChanged with the id cached under "depreuse".
            // That reset re-enters here and only clears the key.
            if (String.valueOf(aftId).equals(this.getPageCache().get("depreuse"))) {
                this.getPageCache().put("depreuse", "");
                return;
            }

            // With no previous depreuse, or the same id chosen again, there is nothing to switch.
            // Any pending restore id is dropped.
            if (befDepreUse == null || befDepreUse.getLong("id") == aftId) {
                this.getPageCache().put("depreuse", "");
                return;
            }

            // Inside an asset-card parent, the card being left is saved in the parent's cache
            // under its old depreuse, so switching back restores its unsaved values.
            IFormView parentView = this.getView().getParentView();
            String parentFormId = parentView.getFormShowParameter().getFormId();
            if ("fa_asset_card".equals(parentFormId) || "fa_asset_initcard".equals(parentFormId)) {
                this.updateCacheFinCardForAssetCard(befDepreUse);
            }

            // Draft cards ask first, except under an fa_asset_card parent. confirmCallBack does
            // the switch or the revert.
            if ("A".equals(billstatus) && !"fa_asset_card".equals(parentFormId)) {
                this.getPageCache().put("befDepreUse", befDepreUse.getString("id"));
                this.getPageCache().put("aftDepreUse", String.valueOf(aftId));
                this.getView().showConfirm(ResManager.loadKDString("切换折旧用途视为退出并重新打开新的财务卡片，确定要切换吗？","FaCurCardFinEditPlugin_17","fi-fa-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("changeDepreUse", this));
            } else {
                // Without confirmation, the target card is loaded directly. If none exists, the
                // old id is cached and propertyChanged reverts the field.
                DynamicObject finCard = this.getFinCard(aftId);
                if (finCard == null) {
                    this.getPageCache().put("depreuse", befDepreUse.getString("id"));
                    return;
                }

                // createNewData replaces the whole model with the loaded card, and updateView
                // redraws the form from it.
                model.createNewData(finCard);
                this.getView().updateView();
            }
        }

    }

    /**
     * Finishes a depreuse switch confirmed in beforePropertyChanged, using the ids cached there.
     * Yes loads the card for the new depreuse. No, or a missing card, sets depreuse back to the
     * cached old id string.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel model = this.getModel();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("changeDepreUse".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The pending new id is parsed from the page cache, where beforePropertyChanged
                // stored it as a string.
                long depreuse = Long.parseLong(this.getPageCache().get("aftDepreUse"));
                DynamicObject fincard = this.getFinCard(depreuse);
                if (fincard == null) {
                    // The early return skips the cleanup below. The revert's own
                    // beforePropertyChanged pass sees the matching id and clears both keys.
                    model.setValue("depreuse", this.getPageCache().get("befDepreUse"));
                    return;
                }

                model.createNewData(fincard);
                this.getView().updateView();
            } else {
                model.setValue("depreuse", this.getPageCache().get("befDepreUse"));
            }

            // Clears the pending switch so a later edit is not taken for its revert.
            this.getPageCache().put("befDepreUse", null);
            this.getPageCache().put("aftDepreUse", null);
        }

    }

    /**
     * Finds the card for a depreuse. Standalone, it searches by this card's number and org plus
     * the depreuse, then loads the full entity of this form's type, or returns null. Under an
     * asset-card parent, it reads the parent's cached map keyed by depreuse id.
     */
    private DynamicObject getFinCard(Long depreuse) {
        IFormView parentView = this.getView().getParentView();
        String parentFormId = parentView.getFormShowParameter().getFormId();
        if (!"fa_asset_card".equals(parentFormId) && !"fa_asset_initcard".equals(parentFormId)) {
            String number = (String)this.getModel().getValue("number");
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            long orgid = org.getLong("id");
            DynamicObject finCard = FaUtils.getFinCardByNumberOrgAndDepreuse(number, orgid, depreuse);
            if (finCard != null) {
                return BusinessDataServiceHelper.loadSingle(finCard.getLong("id"), this.getModel().getDataEntityType().getName());
            } else {
                return null;
            }
        } else {
            // The map is rebuilt from the Base64 string on every call. Changes reach the parent
            // only when they are serialized back, as updateCacheFinCardForAssetCard does.
            String cacheDepreUseCard = parentView.getPageCache().get("depreUseCard");
            Map<Long, DynamicObject> depreUseCardMap = SerializationUtils.deSerializeFromBase64(cacheDepreUseCard);
            return depreUseCardMap.get(depreuse);
        }
    }

    /**
     * Writes the current card into the parent's cached map under the given depreuse id, replacing
     * any earlier entry, and stores the map back as Base64.
     */
    private void updateCacheFinCardForAssetCard(DynamicObject befDepreUse) {
        IFormView parentView = this.getView().getParentView();
        String parentFormId = parentView.getFormShowParameter().getFormId();
        if ("fa_asset_card".equals(parentFormId) || "fa_asset_initcard".equals(parentFormId)) {
            // The full data entity is cached, and its depreuse is set to the key it is filed
            // under.
            DynamicObject finCard = this.getModel().getDataEntity(true);
            finCard.set("depreuse", befDepreUse);
            String cacheDepreUseCard = parentView.getPageCache().get("depreUseCard");
            Map<Long, DynamicObject> depreUseCardMap = SerializationUtils.deSerializeFromBase64(cacheDepreUseCard);
            depreUseCardMap.put(befDepreUse.getLong("id"), finCard);
            cacheDepreUseCard = SerializationUtils.serializeToBase64(depreUseCardMap);
            parentView.getPageCache().put("depreUseCard", cacheDepreUseCard);
        }
    }

    /**
     * Embedded in fa_asset_card or fa_asset_initcard, the parent's data entity is the real card.
     * Otherwise the card's realcard field is used, which may be null.
     */
    protected DynamicObject getRealCard() {
        IFormView parentView = this.getView().getParentView();
        String parentFormId = parentView.getFormShowParameter().getFormId();
        return !"fa_asset_card".equals(parentFormId) && !"fa_asset_initcard".equals(parentFormId) ? (DynamicObject)this.getModel().getValue("realcard") : parentView.getModel().getDataEntity(true);
    }

    /**
     * Picks the asset-policy entry of a depreciation system whose category long number is the
     * longest plain-string prefix of the given long number. An exact match is returned at once.
     * For "01.02.03", rows "01" (6 left over) and "01.02" (3 left over) give "01.02", and a row
     * "01.02.03" stops the loop. If no row is a prefix, the result is null.
     */
    protected DynamicObject getAssetPolicyEntryByBook(long depresystemId, String assetCatLongNumber) {
        DynamicObject depreSystem = null;
        depreSystem = BusinessDataServiceHelper.loadSingle(Long.valueOf(depresystemId), EntityMetadataCache.getDataEntityType("fa_depresystem"));
        DynamicObjectCollection entrysDOC = depreSystem.getDynamicObjectCollection("assetpolicy_entry");
        DynamicObject selectedRow = null;
        // Only rows with fewer than 999 leftover characters can be chosen. Because of the strict
        // comparison, the first of two rows with equal leftover wins.
        int shortestLeftover = 999;

        for(int i = 0; i < entrysDOC.size(); ++i) {
            DynamicObject wholeRow = entrysDOC.get(i);
            DynamicObject rowAssetCat = (DynamicObject)wholeRow.get("assetcat");
            String rowAssetCatNumber = rowAssetCat.getString("longnumber");
            if (assetCatLongNumber.indexOf(rowAssetCatNumber) == 0) {
                int differenceLength = assetCatLongNumber.length() - rowAssetCatNumber.length();
                if (differenceLength == 0) {
                    selectedRow = wholeRow;
                    break;
                }

                if (differenceLength < shortestLeftover) {
                    shortestLeftover = differenceLength;
                    selectedRow = wholeRow;
                }
            }
        }

        return selectedRow;
    }

    /**
     * Each calculation helper hands FinCardCalc a DataModelWrapper around the current model and
     * returns its result.
     */
    private BigDecimal setPurOriginalValue() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        return FinCardCalc.setPurOriginalValue(objWrapper);
    }

    /**
     * FinCardCalc reports whether the card is in base currency. If so, currencyrate is locked;
     * otherwise it is editable.
     */
    private void setCurrencyRate() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        boolean isBaseCurrency = FinCardCalc.setCurrencyRate(objWrapper);
        if (isBaseCurrency) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"currencyrate"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"currencyrate"});
        }

    }

    /**
     * Passes the model's basecurrency to FinCardCalc. A null result means no asset policy matched
     * the category, so a message is shown and null is returned.
     */
    private BigDecimal setPreResidualVal() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        DynamicObject basecurrency = (DynamicObject)this.getModel().getValue("basecurrency");
        BigDecimal preResidualVal = FinCardCalc.setPreResidualVal(objWrapper, true, basecurrency);
        if (preResidualVal == null) {
            this.getView().showMessage(ResManager.loadKDString("注意：根据资产类别找不到对应的资产政策，无法确定残值率进而计算预计净残值！","FaCurCardFinEditPlugin_18","fi-fa-formplugin"));
        }

        return preResidualVal;
    }

    private BigDecimal setNetWorth() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        return FinCardCalc.setNetWorth(objWrapper);
    }

    private BigDecimal setNetAmount() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        return FinCardCalc.setNetAmount(objWrapper);
    }

    /**
     * Turns off the unsaved-changes check for a form opened in VIEW status and for a card whose
     * billstatus is "C" in any letter case.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        OperationStatus s = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(s)) {
            e.setCheckDataChange(false);
        }

        String billstatus = (String)this.getModel().getValue("billstatus");
        if ("C".equalsIgnoreCase(billstatus)) {
            e.setCheckDataChange(false);
        }

    }

    /**
     * Opens the source bill of a business-record row in a new main tab in VIEW status. The link
     * field selects the entry, the id field and the target form. A row whose id is 0 opens
     * nothing. The spli_afternumber link opens the fa_card_real card produced by the split.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String linkField = e.getFieldName();
        Long id;
        BillShowParameter parameter;
        if ("spli_billno".equals(linkField)) {
            id = this.getModel().getEntryEntity("entrysplibill").get(e.getRowIndex()).getLong("spli_billid");
            if (id != null && id.longValue() != 0L) {
                parameter = new BillShowParameter();
                parameter.setFormId("fa_assetsplitbill");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("spli_afternumber".equals(linkField)) {
            id = this.getModel().getEntryEntity("entrysplibill").get(e.getRowIndex()).getLong("spli_afterid");
            if (id != null && id.longValue() != 0L) {
                parameter = new BillShowParameter();
                parameter.setFormId("fa_card_real");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("changebillnumber".equals(linkField)) {
            id = this.getModel().getEntryEntity("entrychangebill").get(e.getRowIndex()).getLong("changebillid");
            if (id != null && id.longValue() != 0L) {
                parameter = new BillShowParameter();
                parameter.setFormId("fa_change_dept");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("clearbillnumber".equals(linkField)) {
            id = this.getModel().getEntryEntity("entryclearbill").get(e.getRowIndex()).getLong("clearbillid");
            if (id != null && id.longValue() != 0L) {
                parameter = new BillShowParameter();
                parameter.setFormId("fa_clearbill");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("dispatchbillnumber".equals(linkField)) {
            id = this.getModel().getEntryEntity("dispatch_entry").get(e.getRowIndex()).getLong("dispatchbillid");
            if (id != null && id.longValue() != 0L) {
                parameter = new BillShowParameter();
                parameter.setFormId("fa_dispatch_in");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("devaluebillno".equals(linkField)) {
            id = this.getModel().getEntryEntity("entrydevalbill").get(e.getRowIndex()).getLong("devalueid");
            if (id != null && id.longValue() != 0L) {
                parameter = new BillShowParameter();
                parameter.setFormId("fa_asset_devalue");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("depreadjustbillno".equals(linkField)) {
            id = this.getModel().getEntryEntity("depreadjustentry").get(e.getRowIndex()).getLong("depreadjustid");
            if (id != null && id.longValue() != 0L) {
                parameter = new BillShowParameter();
                parameter.setFormId("fa_depreadjustbill");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        }

    }

    /**
     * Fills the depreciation forecast only when its tab is selected on a card loaded from the
     * database. It collects every fa_card_real id sharing the real card's master id and passes
     * them with the card's depreuse and org to BusinessRecordSectionHandler. A missing real card
     * is logged and the tab is left as is.
     */
    private void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if ("tab_depreforcast".equals(tabKey) && fromDatabase) {
            DynamicObject realCard = this.getRealCard();
            if (realCard == null) {
                logger.info("FaCurCardFinEditPlugin: real card is null");
            } else {
                long masterId = realCard.getLong("masterid");
                DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "id", (new QFilter("masterid", "=", masterId)).toArray());
                List<Long> realCardIds = realCards.stream().map((v) -> {
                    return v.getLong("id");
                }).collect(Collectors.toList());
                // Org and depreuse ids are read from the model as boxed Longs.
                long orgId = (Long)this.getModel().getValue(Fa.id("org"));
                long depreUseId = (Long)this.getModel().getValue(Fa.id("depreuse"));
                (new BusinessRecordSectionHandler(this, this.getView())).fillDepreForcastTab(realCardIds, depreUseId, orgId);
                // Only the forecast entry grid is redrawn, not the whole form.
                this.getView().updateView("depreforecast_entry");
            }
        }

    }

}
