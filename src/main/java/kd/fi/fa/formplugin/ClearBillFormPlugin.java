/*
 * Drives the fixed-asset clearing bill form: it fills the detail_entry grid from physical cards
 * (realcard) and their financial cards, scales clearing amounts when a row's asset value or
 * clearing quantity is edited, and keeps the rows of one physical card together as rows change.
 * Card picking runs in a fixed order. beforeF7RealCardSelect filters the picker and caches the row
 * index. closedCallBack then reads that index and sets a page-cache flag so cardPropertyChanged
 * ignores the realcard writes. It inserts one row per financial card and drops the old rows.
 * Deletion pairs beforeDeleteRow, which caches the deleted rows' card ids as JSON, with
 * afterDeleteRow, which consumes them. initEnable re-derives field editability after these
 * changes, and the load, bind, create and import hooks set defaults and reset the modified flag.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeModeConfUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.FaCurrencyUtil;
import kd.fi.fa.formplugin.importhandler.ClearBillImportHandler;
import kd.fi.fa.utils.FaFormPermissionUtil;

/**
 * 固定资产-清理业务插件类
 */
public class ClearBillFormPlugin extends FaBillBaseFormPlugin {


	/**
	 * 卡片编号
	 */
	private static final String CARD_NUM = "number";
	/**
	 * 资产名称
	 */
	private static final String CARD_NAME = "assetname";

	/**
	 * 表单删除行时需要保存删除卡片主键的缓存名称
	 */
	private static final String DELETE_PK_CACHENAME = "deletePKCacheName";

	/**
	 * 业务卡片F7弹窗回调标识
	 */
	private static final String FINCARD_F7_CALLBACK = "fincardF7CallBack";

	/**
	 * 表单业务卡片行缓存
	 */
	private static final String FINCARD_F7_CURINDEX_CACHE = "fincardF7CurIndexCache";
	/**
	 * 固定资产业务卡片F7锁
	 */
	private static final String FINCARD_F7_FLAG_CACHE = "fincardF7FlagCache";

	/**
	 * 设置快捷键
	 */
	private void setShortCuts() {
		// Builds one key-up binding for shift+m and sends it to the client through
		// IClientViewProxy; customEvent below reacts to an event named shortCuts.
		JSONArray arrayItem = new JSONArray();
		JSONObject item = new JSONObject();
		item.put("type", "keyUp");
		item.put("shortCuts", "shift+m");
		arrayItem.add(item);

		IFormView formView = this.getView();
		IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
		// The item array is wrapped in a second array, so addAction receives a one-element array
		// that holds the list of bindings.
		JSONArray action = new JSONArray();
		action.add(arrayItem);
		clientViewProxy.addAction("setShortCuts", action);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);

		// Only the exact argument string [16,77] makes fetchdepreinfo visible; afterBindData hides
		// that button on every bind, so it stays hidden until this event arrives.
		if("shortCuts".equalsIgnoreCase(e.getEventName())) {

			String key = e.getEventArgs();
			if("[16,77]".equals(key)) {
				this.getView().setVisible(Boolean.TRUE, "fetchdepreinfo");
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();

		// resetBeforeSave runs on the live bill entity, and the map it returns is passed as the
		// deprelog custom parameter to the fa_deprehelp form, which opens in a new window.
		if("fetchdepreinfo".equals(itemKey)) {
			// 显示提取计提信息弹窗
			IDataModel model = this.getModel();
			DynamicObject clearBill = model.getDataEntity(true);
			ClearBillGenerateFacade facade = new ClearBillGenerateFacade();
			Map<String, String> logMap = facade.resetBeforeSave(clearBill, true);

			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("fa_deprehelp");
			parameter.getOpenStyle().setShowType(ShowType.NewWindow);
			parameter.setCustomParam("deprelog", logMap);
			this.getView().showForm((parameter));
		}

	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e){
		// The import handler's check runs before the base class handler, so it sees the event
		// arguments first.
		new ClearBillImportHandler().beforeImportCheckData(this.getView(),e);
		super.beforeImportData(e);
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		//导入所属组织 编码规则处理
		importCheckCodeRule("fa_clearbill", e, "org");
	}

	@Override
	public void afterImportData(ImportDataEventArgs e){
		super.afterImportData(e);
		IDataModel model = this.getModel();
		// 根据源单数据回填模型
		new ClearBillImportHandler().setSourceData2Model(model);
	}

	/**
	 * 注册各类监听事件
	 *
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 业务卡片 F7选择添加监听,点击F7弹窗只能选择未被占用的卡片
		BasedataEdit realcardEdit = (BasedataEdit) this.getView().getControl("realcard");
		realcardEdit.addBeforeF7SelectListener(evt -> beforeF7RealCardSelect(evt));

		//组织F7只显示叶子节点，并按权限过滤
		OrgEdit orgF7 = (OrgEdit) this.getControl("org");
		// Unlike realcard, the org control is null-checked; when it is present, its picker shows
		// only leaf orgs and is further filtered by beforeOrgSelect.
		if (orgF7 != null) {
			orgF7.setIsOnlyDisplayOrgLeaves(true);
			orgF7.addBeforeF7SelectListener(this::beforeOrgSelect);
		}

		// Registers tbmain so that its item clicks reach itemClick.
		addItemClickListeners("tbmain");

		//设置计提信息按钮的显隐
		FaUtils.showDepreAnalyzeButton(this, "detail_entry");
	}

	/**
	 * 表单加载数据后事件
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// 更新分录序号
		IDataModel model = this.getModel();
		// Number and name are copied from each row's card onto the row, and seq is rewritten only
		// inside the card check, so rows without a card keep their stored seq. Example: if rows 0
		// and 2 hold cards, they get seq 1 and 3, and row 1 keeps its own value.
		DynamicObjectCollection entrys = (DynamicObjectCollection) model.getValue("detail_entry");
		for(int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObject card = (DynamicObject) entry.get("realcard");
			if(card != null) {
				entry.set(CARD_NAME, card.get(CARD_NAME));
				entry.set(CARD_NUM, card.get(CARD_NUM));
				entry.set("seq", i + 1);
			}
		}

		// 初始化界面分录字段控制
		this.initEnable();

		// 避免重复出现修改status状态
		model.setDataChanged(false);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		IDataModel model = this.getModel();

		// audit triggers a refresh operation; unaudit, unsubmit and save re-run the row
		// editability rules below; other operation types do nothing here.
		String type = ((AbstractOperate) args.getSource()).getType();

		String clearSource = (String) model.getValue("clearsource");

		List<String> doOperateType = Arrays.asList("unaudit", "unsubmit", "save");

		if("audit".equals(type)) {
			getView().invokeOperation("refresh");
		}
		if(doOperateType.contains(type)) {
			DynamicObjectCollection entrys = (DynamicObjectCollection) model.getValue("detail_entry");
			// 按卡片数量和清理来源控制分录字段可编辑性
			for(int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				DynamicObject card = (DynamicObject) entry.get("realcard");
				// Rows without a card are skipped, as in initEnable.
				if(card == null) {
					continue;
				}
				// The rules depend on the card's assetamount and the header clearsource. A
				// quantity of exactly 1 locks clearqty and opens assetvalue, whatever the source.
				// Any other quantity locks both fields under APPLY; otherwise it opens clearqty
				// and locks assetvalue. Example: a card of 5 units on a non-APPLY bill lets the
				// user type a clearing quantity, and the amounts then follow from the clearqty
				// case of propertyChanged.
				BigDecimal assetQty = card.getBigDecimal("assetamount");
				if((assetQty.compareTo(BigDecimal.ONE) == 0) && "APPLY".equals(clearSource)) {
					getView().setEnable(Boolean.FALSE, i, new String[] {"clearqty"});
					getView().setEnable(Boolean.TRUE, i, new String[] {"assetvalue"});
				}else if((assetQty.compareTo(BigDecimal.ONE) != 0) && "APPLY".equals(clearSource)) {
					getView().setEnable(Boolean.FALSE, i, new String[] {"clearqty"});
					getView().setEnable(Boolean.FALSE, i, new String[] {"assetvalue"});
				}else if((assetQty.compareTo(BigDecimal.ONE) == 0) && !"APPLY".equals(clearSource)) {
					getView().setEnable(Boolean.FALSE, i, new String[] {"clearqty"});
					getView().setEnable(Boolean.TRUE, i, new String[] {"assetvalue"});
				}else {
					getView().setEnable(Boolean.TRUE, i, new String[] {"clearqty"});
					getView().setEnable(Boolean.FALSE, i, new String[] {"assetvalue"});
				}
				// Unlike initEnable, isclearall is disabled here only on rows that carry a card.
				getView().setEnable(Boolean.FALSE, i, new String[] {"isclearall"});
			}

			// 避免重复出现修改status状态
			model.setDataChanged(false);
		}
	}

	/**
	 * Applies the same editability rules as afterDoOperation to every detail_entry row and
	 * disables isclearall on all rows, including rows without a card. It runs after load, F7
	 * filling, card changes and setPartValue, so rows added or rewritten on those paths get the
	 * rules too.
	 */
	private void initEnable() {
		IDataModel model = this.getModel();
		DynamicObjectCollection entrys = (DynamicObjectCollection) model.getValue("detail_entry");
		String clearSource = (String) model.getValue("clearsource");
		for(int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObject card = (DynamicObject) entry.get("realcard");
			getView().setEnable(Boolean.FALSE, i, new String[] {"isclearall"});
			if(card != null) {
				BigDecimal assetQty = card.getBigDecimal("assetamount");
				if((assetQty.compareTo(BigDecimal.ONE) == 0) && "APPLY".equals(clearSource)) {
					getView().setEnable(Boolean.FALSE, i, new String[] {"clearqty"});
					getView().setEnable(Boolean.TRUE, i, new String[] {"assetvalue"});
				}else if((assetQty.compareTo(BigDecimal.ONE) != 0) && "APPLY".equals(clearSource)) {
					getView().setEnable(Boolean.FALSE, i, new String[] {"clearqty"});
					getView().setEnable(Boolean.FALSE, i, new String[] {"assetvalue"});
				}else if((assetQty.compareTo(BigDecimal.ONE) == 0) && !"APPLY".equals(clearSource)) {
					getView().setEnable(Boolean.FALSE, i, new String[] {"clearqty"});
					getView().setEnable(Boolean.TRUE, i, new String[] {"assetvalue"});
				}else {
					getView().setEnable(Boolean.TRUE, i, new String[] {"clearqty"});
					getView().setEnable(Boolean.FALSE, i, new String[] {"assetvalue"});
				}
			}

		}

	}

	/**
	 * 表单绑定数据后事件
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 设置清理日期默认时间
		this.setDataRange();
		// 避免重复出现修改状态提示
		this.getModel().setDataChanged(false);
		// fetchdepreinfo starts hidden on every bind and becomes visible only through the shortcut
		// handled in customEvent; the shortcut is sent to the client again after each bind.
		this.getView().setVisible(Boolean.FALSE, new String[] { "fetchdepreinfo" });
		// 设置快捷键
		setShortCuts();
	}

	/**
	 * 返回 msgbox 处理方法
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Any message box whose callback lands here closes the whole form after the base handling,
		// whatever result the box returned.
		this.getView().close();
	}

	/**
	 * 表单单据创建时事件
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 先执行基类初始化，再设置本单默认值
		super.afterCreateNewData(e);
		this.setInitValue();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		String name = e.getProperty().getName();
		// Only the first entry of the change set is read. Its row index is used by the two
		// entry-amount cases, so a multi-row change is handled for its first row only.
		int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();
		switch(name) {
		// 业务卡片变化
		case "realcard":
			cardPropertyChanged(e);
			break;
		case "assetvalue":
			// Value-driven partial clearing: the rate is the typed asset value over the financial
			// card's original value, to 15 decimals with BigDecimal rounding mode 4 (half up). A
			// zero original value falls back to rate 1. Example: an original value of 1000 and a
			// typed value of 250 give rate 0.25. The financial card is reloaded from fa_card_fin,
			// so the rate and the scaled amounts use its stored figures.
			BigDecimal assetvalue = new BigDecimal(model.getValue("assetvalue", entryCurrentRowIndex).toString());
			Object fincardModel = model.getValue("fincard", entryCurrentRowIndex);
			if(null == fincardModel) {
				break;
			}
			DynamicObject fincardObj = (DynamicObject) fincardModel;
			DynamicObject fincard = BusinessDataServiceHelper.loadSingle(fincardObj.getPkValue(), "fa_card_fin");
			BigDecimal originalval = fincard.getBigDecimal("originalval");
			BigDecimal rate = BigDecimal.ONE;
			rate = originalval.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : assetvalue.divide(originalval, 15, 4);
			setPartValue(rate, fincard, Boolean.TRUE, entryCurrentRowIndex);
			break;
		case "clearqty":
			// Quantity-driven partial clearing: rows with an asset quantity of exactly 1 are left
			// alone, matching initEnable, which locks their clearqty. Otherwise rate = clearqty /
			// assetqty to 15 decimals, half up; for example, 3 of 10 units gives 0.3, and
			// setPartValue is told that the change came from quantity.
			BigDecimal assetQty = new BigDecimal(model.getValue("assetqty", entryCurrentRowIndex).toString());
			// 资产数量为1，不进行部分清理的金额的处理
			if(assetQty.compareTo(BigDecimal.ONE) == 0) {
				break;
			}
			BigDecimal clearQty = new BigDecimal(model.getValue("clearqty", entryCurrentRowIndex).toString());
			fincardModel = model.getValue("fincard", entryCurrentRowIndex);
			if(null == fincardModel) {
				break;
			}
			fincardObj = (DynamicObject) fincardModel;
			fincard = BusinessDataServiceHelper.loadSingle(fincardObj.getPkValue(), "fa_card_fin");
			rate = clearQty.divide(assetQty, 15, 4);
			setPartValue(rate, fincard, Boolean.FALSE, entryCurrentRowIndex);
			break;
		default:
			break;
		}
	}

	/**
	 * 按清理比例和财务卡片的金额，维护分录清理金额字段
	 *
	 * @param rate
	 */
	void setPartValue(BigDecimal rate, DynamicObject fincard, Boolean byAssetValue, int rowIndex) {
		// Scales five financial-card amounts by the rate into the row: original value, accumulated
		// depreciation, impairment, net amount and expected residual, each rounded to the
		// base-currency amount precision by FaCurrencyUtil. Example: rate 0.25 with originalval
		// 1000 and accumdepre 400 writes assetvalue 250 and addupdepre 100. A typed assetvalue is
		// itself replaced by originalval × rate, so it comes back rounded to currency precision.
		IDataModel model = this.getModel();
		// The writes sit between beginInit and endInit; updateView afterwards refreshes
		// detail_entry on the client, and initEnable reapplies the field locks.
		model.beginInit();
		model.setValue("clearrate", rate, rowIndex);
		if(byAssetValue) {
			// isclearall is "1" when the rate compares equal to 1, with scale ignored, so
			// 1.000000000000000 counts. Otherwise it is "0" when the change was driven by asset
			// value and "2" when it was driven by quantity.
			model.setValue("isclearall", rate.compareTo(BigDecimal.ONE) == 0 ? "1" : "0", rowIndex);
		}else {
			model.setValue("isclearall", rate.compareTo(BigDecimal.ONE) == 0 ? "1" : "2", rowIndex);
		}
		DynamicObject basecurrency = (DynamicObject) model.getValue("basecurrency", rowIndex);
		BigDecimal clearAssetValue = fincard.getBigDecimal("originalval").multiply(rate);
		clearAssetValue = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearAssetValue);
		model.setValue("assetvalue", clearAssetValue, rowIndex);
		BigDecimal clearAcuumDepre = fincard.getBigDecimal("accumdepre").multiply(rate);
		clearAcuumDepre = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearAcuumDepre);
		model.setValue("addupdepre", clearAcuumDepre, rowIndex);
		BigDecimal cleardecval = fincard.getBigDecimal("decval").multiply(rate);
		cleardecval = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, cleardecval);
		model.setValue("decval", cleardecval, rowIndex);
		BigDecimal clearnetamount = fincard.getBigDecimal("netamount").multiply(rate);
		clearnetamount = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearnetamount);
		model.setValue("netamount", clearnetamount, rowIndex);
		BigDecimal clearpreresidualval = fincard.getBigDecimal("preresidualval").multiply(rate);
		clearpreresidualval = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearpreresidualval);
		model.setValue("preresidualval", clearpreresidualval, rowIndex);
		model.endInit();
		this.getView().updateView("detail_entry");
		this.initEnable();
		// Only a user edit of assetvalue or clearqty leads here, so the bill stays marked as
		// modified after the view and enable state are updated.
		model.setDataChanged(true);
	}

	/**
	 * 弹窗事件，业务卡片是多选弹窗
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		Object returnData = evt.getReturnData();
		IDataModel model = this.getModel();
		// 判断是否为空，避免取消操作
		if(returnData == null) {
			return;
		}
		// 弹窗事件，业务卡片是多选弹窗或者单选弹窗
		if(StringUtils.equalsIgnoreCase(evt.getActionId(), FINCARD_F7_CALLBACK)) {
			// 如果是业务卡片 F7多选弹窗
			if(returnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
				// 设置业务卡片F7锁，回填期间值变化事件不再处理
				getPageCache().put(FINCARD_F7_FLAG_CACHE, "1");
				// Example: the picker opened on row 2, which holds card X, and the user picked Y
				// (two financial cards) and Z (one). Rows 3 to 5 are filled, X's id goes to
				// removeOldRows, and clearNoDataRow then drops the blank rows.
				if(returnDataList.size() > 0) {
					// 规则：在列表中选择一条或者多条数据时，回写逻辑直接按照当前位置后插入选中的记录
					// 且在回填时先不删除原单据上面的空白行，待数据回填完毕后统一删除
					int curIndex = Integer.parseInt(getPageCache().get(FINCARD_F7_CURINDEX_CACHE));
					getModel().beginInit();
					// 完成选择多行业务卡片分录行的方法体
					selectCardCallBack(returnDataList, curIndex);
					// 按当前行的业务卡片移除原有分录行
					afterClosedCallBackRemoveRow(curIndex);
					// 删除无值行
					model.clearNoDataRow();
					getModel().endInit();
					this.getView().updateView("detail_entry");
				}
				// 根据业务卡片分录行，初始化实体字段的控制控制
				this.initEnable();
				// The lock is cleared on both paths, including an empty selection, so later user
				// edits of realcard reach cardPropertyChanged again.
				getPageCache().remove(FINCARD_F7_FLAG_CACHE);
			}
		}
	}

	/**
	 * 删除分录之前更新缓存，保留删除前，删除行所代表业务卡片主键
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		// The card ids are cached now because afterDeleteRow runs once these rows and their
		// realcard values are gone; it reads the ids back from the page cache.
		if(entryName.equals("detail_entry")) {
			this.SetBefDeleteCardPKsCache(e.getRowIndexs());
		}
	}

	/**
	 * 根据缓存中的业务卡片主键集合，删除与其相关联的分录行
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		// Passes the cached card ids to removeOldRows, because one card can occupy several rows,
		// one per financial card. The entry view is refreshed whichever entry was deleted from.
		if(entryName.equals("detail_entry")) {
			this.afterDeleteRelateCardRow();
		}
		this.getView().updateView("detail_entry");
	}

	/**
	 * 设置组织、清理期间、单据状态、变动方式、清理类型
	 */
	private void setInitValue() {

		// 从资产主页打开时，取当前有权限的默认组织
		Object isChangingMainOrg = this.getModel().getContextVariable("isChangingMainOrg");
		// The permission orgs and the default accounting org are always computed. The org is set
		// from them only when no isChangingMainOrg context variable exists and the parent view's
		// string form starts with FormView-fa_mainpage_grid.
		List<Long> accountUnits = FaPermissionUtils.getAllBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_clearbill");
		Long orgId = FaPermissionUtils.getDefaultAcctOrg(accountUnits);
		if((isChangingMainOrg == null) && this.getView().getParentView() != null
				&& this.getView().getParentView().toString().indexOf("FormView-fa_mainpage_grid") == 0) {
			this.getModel().setValue("org", orgId);
		}

		// The clearing period defaults to the current period of the org's asset book; with no org,
		// or no book, it stays unset.
		Object orgObj = this.getModel().getValue("org");
		if(orgObj != null) {
			Long org = ((DynamicObject) orgObj).getLong("id");
			DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org);
			if(mainBook != null) {
				this.getModel().setValue("clearperiod", mainBook.getLong("curperiod"));
			}
		}
		IDataModel model = this.getModel();
		// 设置默认单据状态
		model.setValue("billstatus", BillStatus.A);
		// The change-mode default is looked up with orgId, the default accounting org from the
		// permission list, rather than with the org now on the model.
		model.setValue("changemode", FaChangeModeConfUtil.getChangeModeDefaultValue(orgId, "fa_clearbill"));
		// 清理类型新增
		model.setValue("clearsource", FaClearSourceEnum.ADDNEW);
		// Without a parent view, the default-org selection from the parent's page cache is
		// skipped; billstatus, changemode and clearsource are already set by this point.
		if(this.getView() == null || this.getView().getParentView() == null) {
			return;
		}
		FaFormPermissionUtil.selectDefaultOrg(model,
				this.getView().getParentView().getService(IPageCache.class), "fa_clearbill");
	}

	/**
	 * 设置清理日期默认时间
	 */
	private void setDataRange() {
		// The last argument is true only when the form was opened to create a new bill, so
		// FaBizUtils.setDate is told whether this is creation.
		FaBizUtils.setDate(this.getView(), "cleardate", (DateEdit) this.getControl("cleardate"), false,
				this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW);
	}

	/**
	 * 业务卡片F7打开前设置回调，并过滤可选的卡片
	 */
	private void beforeF7RealCardSelect(BeforeF7SelectEvent evt) {
		// 设置弹窗回调事件
		evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, FINCARD_F7_CALLBACK));
		// 要选择业务卡片分录哪一行，单据体的下标行进行缓存
		this.getPageCache().put(FINCARD_F7_CURINDEX_CACHE, String.valueOf(evt.getRow()));
		// Every card already on the bill is excluded from the picker, so F7 cannot offer a card
		// twice. Ids are normalised to Long through their string form; for example, rows holding
		// cards 101 and 102 add id not in {101, 102}.
		IDataModel model = getModel();
		int changeEntryRows = model.getEntryRowCount("detail_entry");
		Set<Object> realCardIds = new HashSet<>();
		// 遍历当前界面分录已选中的业务卡片PK值的集合
		for(int i = 0; i < changeEntryRows; i++) {
			DynamicObject realCard = (DynamicObject) model.getValue("realcard", i);
			// 跳过未选业务卡片的行
			if(realCard != null) {
				realCardIds.add(realCard.getPkValue());
			}
		}
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		List<QFilter> filters = param.getListFilterParameter().getQFilters();
		// 如果单据体已经选中的卡片不空，弹窗过滤时则不予显示
		if(realCardIds.size() > 0) {
			Set<Long> realCards = new HashSet<>();
			realCardIds.forEach(r -> {
				realCards.add(Long.parseLong(String.valueOf(r)));
			});
			QFilter notInQFilter = new QFilter("id", "not in", realCards);
			filters.add(notInQFilter);
		}
		// 排除备份卡片
		filters.add(new QFilter("isbak", "=", '0'));
		// 清理单选择实物卡片的时候，必须是本组织的卡片，否则不允许选择
		long orgId = (long) model.getValue("org_id");
		// The remaining filters keep only non-backup cards of the bill's own org with bizstatus
		// READY and billstatus C; the cast requires org_id to be set.
		filters.add(new QFilter("org", "=", orgId));
		// 业务状态必须为READY
		filters.add(new QFilter("bizstatus", "=", "READY"));
		// 单据状态必须为C
		filters.add(new QFilter("billstatus", "=", "C"));
	}

	@SuppressWarnings("unchecked")
	public void selectCardCallBack(ListSelectedRowCollection selectlist, int curIndex) {
		// An empty selection changes nothing. All blank rows are inserted first at curIndex + 1,
		// so the block sits directly below the picker row; each selected card then fills its share
		// in selection order. Example: curIndex 2, card A with two financial cards and B with one
		// give three blanks at rows 3 to 5; A fills 3 and 4, and B fills 5. A card with no
		// financial card takes no rows.
		if(selectlist.size() == 0) {
			return;
		}
		// 取清理日期所在月份的最后一天作为分录行的业务发生日期
		Date clearDate = (Date) this.getModel().getValue("cleardate");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// bizdate on every filled row is the month-end of cleardate in yyyy-MM-dd form; cleardate
		// must be set.
		String entryClearDate = this.getLastDayOfMonth(sdf.format(clearDate));
		// 获取选择的业务卡片的卡片主键的集合，根据业务卡片主键集合，查询对应的财务卡片
		Set<Object> realCardPKSet = this.getReturnCardPKSet(selectlist);
		// 财务卡片信息集合
		Map<Long, List<DynamicObject>> finCardsMap = this.queryFinCardsMap(realCardPKSet);

		//计算实际需要插入多少行
		int size = 0;
		for(List<DynamicObject> finCards : finCardsMap.values()) {
			size += finCards.size();
		}
		for(int i = 0; i < size; i++) {
			this.getModel().insertEntryRow("detail_entry", curIndex + 1);
		}

		//定义基础行索引
		int baseIndex = curIndex + 1;
		//遍历选中的业务卡片，填充分录行
		for(ListSelectedRow row : selectlist) {
			//填充分录，并且返回增加的分录行数
			int addNewCount = this.insertCardRow(row, baseIndex, finCardsMap, entryClearDate);
			//重新计算基础行索引
			baseIndex = baseIndex + addNewCount;
		}
	}

	/**
	 * 卡片选择之后回填方法
	 */
	private int insertCardRow(ListSelectedRow row, int baseIndex, Map<Long, List<DynamicObject>> finCardsMap,
			String entryClearDate) {
		// Fills consecutive rows from baseIndex with this card's financial cards and returns how
		// many it filled, which the caller adds to baseIndex; a card absent from the map fills
		// none. The map is keyed by Long, so the primary key is converted through its string form.
		IDataModel model = this.getModel();
		// 按业务卡片主键取对应的财务卡片
		Long realId = Long.valueOf(row.getPrimaryKeyValue().toString());
		if(!finCardsMap.containsKey(realId)) {
			return 0;
		}
		List<DynamicObject> fincards = finCardsMap.get(realId);
		int count = fincards.size();
		if(count == 0) {
			return 0;
		}
		int curRow = baseIndex;
		// 逐条财务卡片填充分录行
		for(DynamicObject fincard : fincards) {
			this.setEntryRowByFinCard(model, fincard, curRow, Boolean.TRUE, entryClearDate);
			curRow++;
		}

		return fincards.size();
	}

	/**
	 * 按当前行的业务卡片移除原有分录行
	 */
	private void afterClosedCallBackRemoveRow(int curIndex) {
		IDataModel model = this.getModel();
		// Only the card on the row the picker was opened from is considered; a blank row has none
		// and returns here, and that blank is later dropped by clearNoDataRow in closedCallBack.
		if(curIndex < 0) {
			return;
		}
		DynamicObject realCard = (DynamicObject) model.getValue("realcard", curIndex);
		if(realCard == null) {
			return;
		}
		Set<String> realCardIds = new HashSet<>();
		realCardIds.add(realCard.getPkValue().toString());
		this.removeOldRows("detail_entry", "realcard", realCardIds, Boolean.TRUE);
	}

	/**
	 * 组织F7打开前按权限组织过滤
	 */
	private void beforeOrgSelect(BeforeF7SelectEvent evt) {
		// The permission item is passed as a fixed id string, and only orgs returned for it are
		// offered.
		List<Long> orgs = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_clearbill", "47156aff000000ac");
		QFilter qFilter = new QFilter("id", "in", orgs);
		List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter()
				.getQFilters();
		filters.add(qFilter);
	}

	/**
	 * 获得多选F7业务卡片主键的集合
	 */
	private Set<Object> getReturnCardPKSet(ListSelectedRowCollection selectlist) {
		// Collecting the keys into a set collapses duplicate selections.
		Set<Object> realCardIds = new HashSet<>();
		for(ListSelectedRow row : selectlist) {
			realCardIds.add(row.getPrimaryKeyValue());
		}
		return realCardIds;
	}

	/**
	 * 缓存单据体上所选择记录的主键集合
	 */
	private void SetBefDeleteCardPKsCache(int[] rows) {
		// A null or empty row array leaves any earlier cache untouched. Rows without a card add
		// nothing, so a selection of blank rows caches an empty set.
		if(rows == null || rows.length == 0) {
			return;
		}

		Set<Object> realCardIds = new HashSet<>();
		IDataModel model = this.getModel();
		for(int i : rows) {
			DynamicObject realCard = (DynamicObject) model.getValue("realcard", i);
			// 业务卡片为空的行也允许删除，避免空指针
			if(realCard != null) {
				realCardIds.add(realCard.getPkValue());
			}
		}

		// 转成json 方式，存放到 缓存里面
		String pkStr = SerializationUtils.toJsonString(realCardIds);
		this.getPageCache().put(DELETE_PK_CACHENAME, pkStr);
	}

	/**
	 * 根据缓存中的业务卡片主键集合，删除与其相关联的分录行
	 */
	@SuppressWarnings("unchecked")
	private void afterDeleteRelateCardRow() {
		// 未缓存删除主键时直接返回
		if(this.getPageCache().get(DELETE_PK_CACHENAME) == null) {
			return;
		}
		// Ids are compared as strings, so each element read back from JSON is turned into a
		// string, whatever numeric type the parser produced. The cache entry is removed before the
		// rows are, so a later delete without its own beforeDeleteRow finds nothing.
		Set<Object> realCardIds = (Set<Object>) SerializationUtils.fromJsonString(this.getPageCache().get(DELETE_PK_CACHENAME), Set.class);
		Set<String> idStrs = realCardIds.stream().map(x -> x.toString()).collect(Collectors.toSet());
		this.getPageCache().remove(DELETE_PK_CACHENAME);
		this.removeOldRows("detail_entry", "realcard", idStrs, Boolean.TRUE);
	}

	/**
	 * 业务卡片字段值变化事件
	 */
	private void cardPropertyChanged(PropertyChangedArgs e) {
		// Only the first change in the set is handled.
		ChangeData changeData = e.getChangeSet()[0];
		if(changeData == null) {
			return;
		}
		// 如果业务卡片F7锁存在，直接退出
		Object f7Flag = getPageCache().get(FINCARD_F7_FLAG_CACHE);
		if(f7Flag != null) {
			return;
		}
		// Clearing the card of a filled row resets that row and passes the old card to
		// setEmptyRow. A new card is checked against the cards usable at the clear date for the
		// org. If it is not usable, rows holding it go to removeOldRow and an error is shown.
		// Otherwise the row is rebuilt from the card's financial cards. Clearing an already empty
		// row only refreshes the view and editability.
		DynamicObject card = (DynamicObject) changeData.getNewValue();
		DynamicObject oldCard = (DynamicObject) changeData.getOldValue();
		int curIndex = changeData.getRowIndex();
		if(card == null) {
			if(oldCard != null) {
				setEmptyRow(curIndex, oldCard.getPkValue());
				return;
			}
		}else {
			// 当前日期、组织、业务卡片
			Date date = (Date) this.getModel().getValue("cleardate");
			long orgId = (long) this.getModel().getValue("org_id");
			Set<Long> cardIds = new HashSet<>(1);
			cardIds.add(card.getLong("id"));
			//获得当期可用的业务卡片
			Set<Long> existCards = FaUtils.getCurRealCard(date, orgId, false, cardIds);
			if(!existCards.containsAll(cardIds)) {
				this.removeOldRow("detail_entry", "realcard", card.getPkValue().toString(), Boolean.TRUE);
				FaUtils.showErrorRealCardMsg(1, null, card, this.getView());
				return;
			}
			this.changeCardRow(changeData);
		}
		this.getView().updateView("detail_entry");
		this.initEnable();
	}
	
	/**
	 * 按新业务卡片对应的财务卡片填充分录行
	 * 如果对应的财务卡片为空，返回0
	 * @return 新增的分录行数
	 */
	private int changeCardRow(ChangeData changeData) {
		// The first financial card reuses the changed row, whose realcard the user already set, so
		// initCard is false; each further card inserts a row just below the last one and sets its
		// realcard. Example: a card with three financial cards on row 4 fills rows 4, 5 and 6 and
		// returns 2, the number of rows added. With no financial card, the row keeps the card and
		// nothing else is filled.
		int result = 0;
		IDataModel model = this.getModel();
		DynamicObject oldCard = (DynamicObject) changeData.getOldValue();
		DynamicObject newCard = (DynamicObject) changeData.getNewValue();
		Set<Object> realCardPKSet = new HashSet<Object>();
		realCardPKSet.add(newCard.getPkValue());
		List<DynamicObject> fincards = FaUtils.queryFinCards(realCardPKSet);
		int count = fincards.size();
		// 业务卡片对应的财务卡片为空
		if(count == 0) {
			return result;
		}
		Boolean isfirstRow = Boolean.TRUE;
		int curIndex = changeData.getRowIndex();
		int curRow = curIndex;
		Date clearDate = (Date) model.getValue("cleardate");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String entryClearDate = this.getLastDayOfMonth(sdf.format(clearDate));
		for(DynamicObject fincard : fincards) {
			DynamicObject realCardDy = fincard.getDynamicObject("realcard");
			model.beginInit();
			// 非第一行需要新增行
			if(!isfirstRow) {
				curRow = model.insertEntryRow("detail_entry", curRow);
				model.setValue("realcard", realCardDy.getLong("id"), curRow);
				result++;
			}else {
				isfirstRow = Boolean.FALSE;
			}
			model.endInit();
			this.setEntryRowByFinCard(model, fincard, curRow, Boolean.FALSE, entryClearDate);
			curRow++;
		}

		//如果旧业务卡片不为空，则必须做移除，会重新生成
		if(oldCard != null) {
			this.removeOldRow("detail_entry", "realcard", oldCard.getPkValue().toString(), Boolean.TRUE);
		}

		return result;
	}

	/**
	 * Copies one financial card and its physical card into a row: number and name, depreciation
	 * use, unit, the base currency of the card's asset book, and the five amounts at full value.
	 * clearqty starts equal to assetqty and clearrate at 1, so a fresh row clears everything until
	 * assetvalue or clearqty is edited.
	 */
	private void setEntryRowByFinCard(IDataModel model, DynamicObject fincard, int curRow, Boolean initCard,
			String entryClearDate) {
		DynamicObject realCardDy = fincard.getDynamicObject("realcard");
		// 需要时回填业务卡片
		if(initCard) {
			model.setValue("realcard", realCardDy.getLong("id"), curRow);
		}
		model.setValue("fincard", fincard.getPkValue(), curRow);
		model.setValue(CARD_NUM, realCardDy.getString(CARD_NUM), curRow);
		model.setValue(CARD_NAME, realCardDy.getString(CARD_NAME), curRow);

		// 折旧用途
		model.setValue("depreuse", fincard.getDynamicObject("depreuse").getPkValue(), curRow);
		// 计量单位
		model.setValue("measureunit", realCardDy.getDynamicObject("unit").getPkValue(), curRow);

		BigDecimal assetQty = realCardDy.getBigDecimal("assetamount");
		// 资产数量
		model.setValue("assetqty", assetQty, curRow);
		// 清理数量 部分清理默认值与资产数量一致
		model.setValue("clearqty", assetQty, curRow);
		// 本位币
		Object baseCurrencyPK = fincard.getDynamicObject(FaDaoOrmImpl.dot(new String[] {"assetbook", "basecurrency"}))
				.getPkValue();
		model.setValue("basecurrency", baseCurrencyPK, curRow);

		// 资产原值
		model.setValue("assetvalue", fincard.getBigDecimal("originalval"), curRow);
		// 累计折旧
		model.setValue("addupdepre", fincard.getBigDecimal("accumdepre"), curRow);
		// 资产减值准备
		model.setValue("decval", fincard.getBigDecimal("decval"), curRow);
		// 资产账面价值
		model.setValue("netamount", fincard.getBigDecimal("netamount"), curRow);
		// 预计净残值
		model.setValue("preresidualval", fincard.getBigDecimal("preresidualval"), curRow);
		// 业务发生日期
		model.setValue("bizdate", entryClearDate, curRow);
		// 清理比例
		model.setValue("clearrate", BigDecimal.ONE, curRow);
	}

	/**
	 * 获取日期字符串所在月份的最后一天
	 *
	 * @param yearMonth yyyy-MM-dd 格式的日期
	 */
	private String getLastDayOfMonth(String yearMonth) {
		// 解析年、月
		int year = Integer.parseInt(yearMonth.split("-")[0]);
		// The 1-based month from yyyy-MM-dd is used as Calendar's 0-based MONTH, which lands on
		// the next month; day 0 of that month rolls back to the last day of the input month.
		// Example: month 2 sets March, and day 0 gives the 28th or 29th of February; month 12
		// rolls into January of the next year and back to 31 December. DAY_OF_MONTH is set
		// explicitly, so today's day does not matter.
		int month = Integer.parseInt(yearMonth.split("-")[1]);

		// 创建Calendar 对象
		Calendar cal = Calendar.getInstance();
		// 设置年份
		cal.set(Calendar.YEAR, year);
		// Calendar 月份从0开始，此处实际定位到下个月
		cal.set(Calendar.MONTH, month);
		// 得到月份的最小日期
		int minDay = cal.getMinimum(Calendar.DAY_OF_MONTH);
		// 下个月的第0天即本月最后一天
		cal.set(Calendar.DAY_OF_MONTH, minDay - 1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(cal.getTime());
	}

	/**
	 * 系统根据分录业务卡片字段的选择去将分录按照需求进行重置
	 */
	private void setEmptyRow(int index, Object value) {
		// Clears the row's card, identity, unit, currency and amount fields, plus clearfare,
		// clearincome and remark. It then passes the old card id to removeOldRow; realcard is
		// nulled first, so this row no longer holds that id. assetqty, clearrate, isclearall and
		// bizdate are left as they were.
		IDataModel model = this.getModel();
		model.setValue("realcard", null, index);
		model.setValue(CARD_NUM, null, index);
		model.setValue(CARD_NAME, null, index);
		model.setValue("depreuse", null, index);
		model.setValue("measureunit", null, index);
		model.setValue("clearqty", null, index);
		model.setValue("basecurrency", null, index);
		// 清理费用
		model.setValue("clearfare", null, index);
		// 清理收入
		model.setValue("clearincome", null, index);
		// 资产原值
		model.setValue("assetvalue", null, index);
		// 累计折旧
		model.setValue("addupdepre", null, index);
		// 资产减值准备
		model.setValue("decval", null, index);
		// 资产账面价值
		model.setValue("netamount", null, index);
		// 预计净残值
		model.setValue("preresidualval", null, index);
		// 备注
		model.setValue("remark", null, index);
		model.setValue("fincard", null, index);

		this.removeOldRow("detail_entry", "realcard", value.toString(), Boolean.TRUE);
	}

	/**
	 * 移除分录中指定字段等于对比值的行
	 *
	 * @param entryName
	 *            分录名
	 * @param fieldName
	 *            对比字段
	 * @param value
	 *            对比值
	 * @param initFalg
	 *            初始化标识
	 */
	private int removeOldRow(String entryName, String fieldName, String value, Boolean initFalg) {
		// 判断字段值是否为空
		if(value.isEmpty()) {
			return 0;
		}
		// 组装对比值集合
		Set<String> realCardIds = new HashSet<>();
		realCardIds.add(value);
		return this.removeOldRows(entryName, fieldName, realCardIds, initFalg);
	}

	/**
	 * 查询业务卡片对应的财务卡片集合，Map key业务卡片主键,value财务卡片对象
	 */
	private Map<Long, List<DynamicObject>> queryFinCardsMap(Set<Object> realCardPKSet) {
		// One query covers all selected cards, and the results are then grouped per physical card.
		List<DynamicObject> finCardLst = FaUtils.queryFinCards(realCardPKSet);
		return this.finCardslist2Map(finCardLst);
	}

	/**
	 * Map key业务卡片主键,value财务卡片
	 * @param finCards
	 * @return
	 */
	private Map<Long, List<DynamicObject>> finCardslist2Map(List<DynamicObject> finCards){
		// Groups financial cards by their realcard primary key, converted to Long through its
		// string form, and keeps query order within each list. Example: financial cards F1 and F2
		// of card 7 and F3 of card 9 give {7: [F1, F2], 9: [F3]}.
		Map<Long, List<DynamicObject>> result = new HashMap<>();
		for(DynamicObject finCard: finCards) {
			DynamicObject realCardDy = finCard.getDynamicObject("realcard");
			Long realCardId = Long.valueOf(realCardDy.getPkValue().toString());
			List<DynamicObject> realCardFinCards = result.get(realCardId);
			if(realCardFinCards != null) {
				realCardFinCards.add(finCard);
				continue;
			}
			List<DynamicObject> dys = new ArrayList<>();
			dys.add(finCard);
			result.put(realCardId, dys);
		}
		return result;
	}

}
