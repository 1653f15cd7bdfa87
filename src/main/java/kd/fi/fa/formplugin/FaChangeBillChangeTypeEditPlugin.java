/*
 * Drives the edit form of an asset change bill. The user picks real cards, and each card gets one
 * row per asset book in a main-book grid and an other-book grid, with before and after columns for
 * every selected change item. The selected items decide which columns show. The item lists and the
 * org's asset books are kept both in a per-instance map and in the page cache, so later events can
 * read them. Before save-type operations the grids are flattened into fieldentry rows (one per
 * changed field) plus realentry rows and their finentry children. On load, loadReal2Entity
 * reverses this: it re-inserts grid rows for each stored card/book pair and writes the stored
 * values back. Page-cache entries keyed by fin card id carry each row's future-apply flag and
 * business date between these steps.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaF7DeptUtils;

/**
 * 卡片变更(项目)单据编辑插件
 *
 */
public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin
{
	
	private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);
	
	private static final String KEY_FS_BASEINFO = "fs_baseinfo";
	
	/**
	 * Keys of the two entry grids on this form. The main grid gets one row per selected card and
	 * main asset book. The other grid gets one row per card and non-main book that has a fin card,
	 * and only when some selected change item has the fa_card_fin topic.
	 */
	public static final String KEY_MAIN_CHANGEBILL_ENTITY = "main_changebillentry";
	private static final String KEY_OTHER_CHANGEBILL_ENTITY = "other_changebillentry";
	private static final String KEY_MAIN_CHANGE_TOOLBARAP = "main_change_toolbarap";
	private static final String KEY_MAIN_ADD_ROW = "main_add_row";
	private static final String KEY_MAIN_TIPS = "main_tips";
	private static final String KEY_OTHER_TIPS = "other_tips";
	private static final String KEY_ORG = "org";
	
	/**
	 * Container wrapping the other-book grid. setContainStatus, initChangeItems and
	 * changeTypeAction collapse and hide it, or expand and show it, depending on the org's books
	 * and the selected items.
	 */
	private static final String KEY_OTHER_CHANGE_ADVCONAP_INFO ="other_advconap_info";
	
	//前缀
	private static final String PREFIX_KEY_BEFORE = "bef";
	private static final String PREFIX_KEY_AFTER = "aft";
	
	/**
	 * Grid field names are built by addPerfixKey from the book prefix, the side prefix and the
	 * change item number, joined with underscores. For example "o", "aft" and "depremethod" give
	 * o_aft_depremethod, and getDynamicFields finds these columns by their "_bef_" and "_aft_"
	 * parts.
	 */
	private static final String PREFIX_KEY_MAIN = "m";
	private static final String PREFIX_KEY_OTHER = "o";
	//Key定义
	//主账簿
	public static final String KEY_MAIN_REALCARD = "m_realcard";
	/**
	 * Per-grid keys of the card, fin card, reason, depreuse and base currency columns. Every
	 * method that serves both grids picks the m_ or o_ key from the grid name with the same
	 * ternary.
	 */
	public static final String KEY_MAIN_FINCARD = "m_fincard";
	private static final String KEY_MAIN_REASON ="m_reason";
	private static final String KEY_MAIN_DEPREUSE ="m_depreuse";
	private static final String KEY_MAIN_BASECURRENCY = "m_basecurrency";
	
	public static final String KEY_M_AFT_ORGIGINALVAL = "m_aft_originalval"; // 变更单行变更后原值
	public static final String KEY_M_AFT_PRERESIDUALVAL = "m_aft_preresidualval";// 变更单行变更后残值
	
	//其他账簿
	public static final String KEY_OTHER_REALCARD = "o_realcard";
	public static final String KEY_OTHER_FINCARD = "o_fincard";
	private static final String KEY_OTHER_REASON ="o_reason";
	private static final String KEY_OTHER_DEPREUSE ="o_depreuse";
	private static final String KEY_OTHER_BASECURRENCY = "o_basecurrency";
	
	public static final String KEY_O_AFT_ORGIGINALVAL = "o_aft_originalval"; // 变更单行变更后原值
	public static final String KEY_O_AFT_PRERESIDUALVAL = "o_aft_preresidualval";// 变更单行变更后残值
	
	/**
	 * Header date of the bill. setDataRange sets up its picker, and checkEntityChangeStatus uses
	 * it as the upper bound for an after realaccountdate.
	 */
	private static final String KEY_CHANGE_DATE = "changedate";
	
	/**
	 * Action ids of the card list dialog. closedCallBack treats both the same way; showRealCard
	 * registers CALLBACK_REALCARD_FORM.
	 */
	private static final String CALLBACK_REALCARD_F7 = "callbackrealcardf7";
    private static final String CALLBACK_REALCARD_FORM = "callbackrealcardform";
	
	private static final String CACHE_REALCARD_F7_CURVALUE = "cahcerealcardf7curvalue";
	/**
	 * The F7 flag holds "1" only while closedCallBack inserts the chosen cards. The operation key
	 * holds a Base64 set of "cardId_depreuseId" strings for the bill's current card/book pairs;
	 * setOprationCardCache and loadReal2Entity write it, and row deletion prunes it.
	 */
	private static final String CACHE_REALCARD_F7_FLAG_CACHE = "cacherealcardf7flag";
	private static final String CACHE_DELETE_REALCARD_PK = "cachedeleterealcardPK";
	/**
	 * Base64 lists of AssetBook for the org's main and non-main books, filled by
	 * setCacheAssetBook. objLocalCache holds the same lists under the same keys.
	 */
	private static final String CACHE_MAIN_ASSETBOOK = "cachemainassetbook";
	private static final String CACHE_OHTER_ASSETBOOK  = "cacheotherassetbook";
	private static final String CACHE_REALCARD_OPRATION = "cacherealcardopration";
	private static final String CACHE_ALLCHANGETYPE_ITEM = "cacheallchangetypeitem";
	
	//未来适用
	public static final String KEY_MAIN_IS_ADJUSTDEPRE = "m_isadjustdepre";
	public static final String KEY_OTHER_IS_ADJUSTDEPRE = "o_isadjustdepre";
	//业务日期
	public static final String KEY_MAIN_BIZDATE = "m_bizdate";
	public static final String KEY_OTHER_BIZDATE = "o_bizdate";
	// 变更后入账日期
	public static final String KEY_MAIN_AFT_REALACCOUNTDATE = "m_aft_realaccountdate";
	public static final String KEY_OTHER_AFT_REALACCOUNTDATE = "o_aft_realaccountdate";


	//需要显示未来适用、业务日期的变更项
	private static final String[] SHOW_IS_ADJUSTDEPRE = new String[]{
			"preusingamount", "depremethod", "originalval",
			"preresidualval", "realaccountdate", "usestatus"
	};


	//可设置未来适用的变更项
	private static final String[] CAN_IS_ADJUSTDEPRE = new String[] {
			"preusingamount", "depremethod", "originalval",
			"preresidualval", "realaccountdate", "usestatus"
	};


	/**
	 * Real-card field names that queryRealCards merges with the numbers of the selected
	 * fa_card_real change items.
	 */
	private static final String[] REALFIELDARR = {"id","usestatus","headusedept","headuseperson",
			"storeplace","isstoraged","realaccountdate","assetcat"};
	
	// 使用状态变更项 number 值
	public static final String CHANG_TYPE_USESTATUS = "005";
	

	/**
	 * Per-instance copies of values that are also written to the page cache, keyed by the
	 * asset-book cache keys and by the two grid keys. Readers try this map first and deserialize
	 * the page-cache copy only when the key is absent here.
	 */
	private final Map<String, Object> objLocalCache = new HashMap<>();

	/**
	 * Largest id batch per load. The batching loops load a full batch when the counter reaches
	 * this value and start the next batch with the current id, so 2000 distinct ids are loaded as
	 * 999, 999 and 2.
	 */
	private static final int BATCH_SELECT_NUM = 999;

	/**
	 * Page-cache key for the Base64 set of change item ids built in afterBindData: every
	 * cardchgitem of fa_change_map plus the realaccountdate item. getSelectFilter reads it.
	 */
	private static final String CHANGE_MAP_CACHE = "change_map_cache";
	
	 long curTime = 0;
		
	/**
	 * Fin-card fields that are always selected when fin cards are loaded. They are merged with the
	 * numbers of the selected fa_card_fin change items so setInitChangeValue can read those values
	 * from the loaded cards.
	 */
	private static final String FIELD_ARR[] = {
				"id","realcard","currency","number","originalval",
				"accumdepre","decval","netamount","preresidualval",
				"preusingamount","assetbook","depreuse","isneeddepre",
				"period","bizperiod","endperiod","monthdepre","networth",
				"addupyeardepre","depremethod","assetcat","isdynamic",
				"monthorigvalchg", "monthdeprechg","yearorigvalchg"
	};
	
	/**
	 * Registers the listeners. The toolbar click opens the card list, and the org F7 shows leaf
	 * orgs only, narrowed further by beforeOrgSelect. The after-department and after-person F7s on
	 * the main grid are single-select.
	 */
	@Override
	public void registerListener(EventObject evn) {
		super.registerListener(evn);
		this.addItemClickListeners("tbmain",KEY_MAIN_CHANGE_TOOLBARAP);
		this.addClickListeners("bar_addcol");
		final OrgEdit orgF7 = this.getControl(KEY_ORG);
        if (orgF7 != null) {
        	orgF7.setIsOnlyDisplayOrgLeaves(true);
        	orgF7.addBeforeF7SelectListener(this::beforeOrgSelect);
        }
        
        // The org is read once, when listeners are registered, and the lambda uses that captured
        // value every time the department F7 opens. The row's m_realcard must be filled before the
        // F7 opens, because its assetunit is read directly and passed with the org to
        // FaF7DeptUtils.
        BasedataEdit inUserDept = this.getControl("m_aft_headusedept");
        DynamicObject org = (DynamicObject) this.getModel().getValue(KEY_ORG);
        inUserDept.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_MAIN_CHANGEBILL_ENTITY);
            DynamicObject selectRow = entryEntity.get(evt.getRow());
            DynamicObject assetUnit = selectRow.getDynamicObject("m_realcard").getDynamicObject("assetunit");
            FaF7DeptUtils.beforeDeptSelect(evt,org, assetUnit);
            final ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.setMultiSelect(Boolean.FALSE);
        });
        
        
        BasedataEdit inUser = this.getControl("m_aft_headuseperson");
        FaF7DeptUtils.setBaseDataSingleSelect(inUser);
	}
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setInitValue();
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// All dynamic before/after, future-apply and business-date columns of both grids are
		// hidden here. initChangeItems, called in afterBindData, then shows only the columns of
		// the selected change items.
		initFiledStatus();
	}
	
	/**
	 * Sets up a loaded or new bill in this order: row-editing locks, the org's asset books in
	 * cache, the date range, the visible columns, grids rebuilt from fieldentry for a saved bill,
	 * and the change-map set used by the card filter.
	 */
	@Override
	public void afterBindData(EventObject e) {
		curTime = System.currentTimeMillis();
		super.afterBindData(e);
		IDataModel model = this.getModel();
		String sourceType = model.getDataEntity().getString("sourcetype");
		// Bills with source type "3" cannot gain or lose grid rows from the toolbars. The main add
		// button, both delete buttons and two advanced-container items are disabled.
		if("3".equals(sourceType)) {
			this.getView().setEnable(false,KEY_MAIN_ADD_ROW);
			this.getView().setEnable(false,"main_deleterow");
			this.getView().setEnable(false,"advconbaritemap1");

			this.getView().setEnable(false,"other_deleterow");
			this.getView().setEnable(false,"advconbaritemap11");
		}
		
		// The books must be cached before loadReal2Entity runs, because it and
		// insertSelectRowByReal read them through getAssetBookByEntity.
		DynamicObject org =(DynamicObject)model.getValue(KEY_ORG);
		if(org!=null) {
			setCacheAssetBook(org.getLong("id"));
		}
		setDataRange();
		//设置当前分录的表单状态
		initChangeItems();
		// Only a saved bill has fieldentry detail rows to rebuild the grids from. A new bill has
		// pk 0 and starts with empty grids.
		long pkId = Long.parseLong(model.getDataEntity().getPkValue().toString());
		if(pkId!=0){
			loadReal2Entity();
		}

		// 页面加载时将变更引用卡片项目集合放入缓存
		DynamicObjectCollection changeItemMaps = QueryServiceHelper.query("fa_change_map", "id,leasechgitem,cardchgitem", new QFilter[0]);

		// 获取所有变更引用卡片项目
		Set<Object> cardChangeMapItems = changeItemMaps.stream().map(t -> t.get("cardchgitem")).collect(Collectors.toSet());

		// 添加变更项目 [入账时间]，通过项目编号和主题编号查找
		Long realAccountDataChangeItemId = getRealAccountDataChangeItemId();
		cardChangeMapItems.add(realAccountDataChangeItemId);

		// 变更引用卡片项目集合放入缓存
		String cacheString = SerializationUtils.serializeToBase64(cardChangeMapItems);
		getPageCache().put(CHANGE_MAP_CACHE, cacheString);

		// The programmatic setValue calls above mark the model as changed. Resetting the flag
		// makes the freshly opened bill count as unchanged.
		model.setDataChanged(false);
	}

	/**
	 * Validates before saving, blocks voucher operations for bills flagged "A", and rebuilds the
	 * detail entries from the grids before save-type operations go ahead.
	 */
	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		//保存、提交时判断分录是否有变更、是否有无效变更项
		String type = ((AbstractOperate)args.getSource()).getOperateKey();

		// Save, save-and-new and submit only require every grid row to have at least one changed
		// item (checkCardChange4Save). The message joins the first main-grid error and the first
		// other-grid error.
		if("save".equals(type) || "saveandnew".equals(type) || "submit".equals(type)) {
			String errMsg = checkCardChange4Save();
			if(!errMsg.isEmpty()) {
				getView().showTipNotification(errMsg);
				args.setCancel(true);
				return;
			}
		}
		// Submit-and-new runs the fuller checkChangeStatus, which also checks dates,
		// depreciation-method switches and adjustment mode for each row.
		if("submitandnew".equals(type)) {
			String errMsg = checkChangeStatus();
			if(!errMsg.isEmpty()) {
				getView().showTipNotification(errMsg);
				args.setCancel(true);
				return;
			}
		}
		
		if("previewvoucher".equals(type)||"generatevoucher".equals(type)) {
			Object flag = getModel().getValue("voucherflag");
			// A voucherflag of "A" means the bill needs no booking, so voucher preview and
			// generation are cancelled. MessageFormat fills {0} with an empty string.
			if(flag!=null && "A".equals(flag.toString())) {
				String logMessage = ResManager.loadKDString("当前变更单{0}无需记账。", "FaChangeBillChangeTypeEditPlugin_0", "fi-fa-formplugin");
				getView().showTipNotification(MessageFormat.format(logMessage, ""));
				args.setCancel(true);
				return;
			}
		}
		// For these operations the current card/book pairs are recorded. For the four save-type
		// keys, fieldentry, realentry and finentry are then rebuilt from the grids. This runs
		// after validation, so a cancelled operation leaves them untouched.
		List<String> doOperateType = Arrays.asList(new String[] {"save","saveandnew","submit","submitandnew","unsubmit","audit","unaudit"});
		if(doOperateType.contains(type)) {
			// 将当前的卡片设置缓存
			setOprationCardCache();
			//只有保存、提交、提交并新增的时候保存分录
			List<String> saveOperateType = Arrays.asList(new String[] {"save","saveandnew","submit","submitandnew"});
			if(saveOperateType.contains(type)) {
				setAllChangeFieldDetail();
			}
		}else if("delete".equals(type)){
			// Deleting the bill drops the recorded card/book pairs.
			getPageCache().remove(CACHE_REALCARD_OPRATION);
		}else {
			log.info("无效的操作类型type： " + type);
		}
	}

	/**
	 * After these operations a saved bill rebuilds its grids from the fieldentry rows written in
	 * beforeDoOperation, so the grids show what was stored.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		IDataModel model = this.getModel();
		String type = ((AbstractOperate)args.getSource()).getOperateKey();
		List<String> doOperateType = Arrays.asList(new String[] {"save","submit","submitandnew","unsubmit","audit","unaudit"});
		if(doOperateType.contains(type)) {
			long pkId = model.getDataEntity().getLong("id");
			if(pkId !=0) {
				//保存操作后重新刷新实物卡片
				loadReal2Entity();
			}
			model.setDataChanged(false);
		}
	}
	
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Only the main grid's add button opens the card list. Cards reach the other grid through
		// insertSelectRow, which fills both grids.
		if (KEY_MAIN_ADD_ROW.equals(evt.getItemKey())) {
			this.showRealCard();
		}
	}
	
	/**
	 * For the main grid, the cards of every deleted row are first pruned from the operation cache.
	 * deleteRow then receives only the first selected index, so detail rows are cleaned up for
	 * that one row.
	 */
	@Override
	public void beforeDeleteRow(final BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		
		if(KEY_MAIN_CHANGEBILL_ENTITY.equals(entryName)) {
			SetBefDeleteCardPKsCache(e.getRowIndexs());

			int index = e.getRowIndexs()[0];
			IDataModel model = this.getModel();
			
			DynamicObject deleteEntry = model.getEntryRowEntity(KEY_MAIN_CHANGEBILL_ENTITY, index);
			deleteRow(entryName,deleteEntry,model);
			
		}else if(KEY_OTHER_CHANGEBILL_ENTITY.equals(entryName)) {
			int index = e.getRowIndexs()[0];
			IDataModel model = this.getModel();
			
			DynamicObject deleteEntry = model.getEntryRowEntity(KEY_OTHER_CHANGEBILL_ENTITY, index);
			deleteRow(entryName,deleteEntry,model);
		}
		
	}

	/**
	 * Removes the detail rows that belong to a grid row being deleted. fieldentry rows with the
	 * same card and depreuse go. The card's realentry row goes only when no fieldentry row of that
	 * card uses another depreuse. Each search keeps its last match, and seq is 1-based, so seq-1
	 * is the row index. Example: fieldentry holds card 10 under depreuse 1 and 2; deleting grid
	 * row (10, 1) removes the depreuse-1 field rows and keeps card 10's realentry row.
	 */
	private void deleteRow(String key,DynamicObject deleteEntry,IDataModel model) {
		String realCardName;
		String depreuseName;
		if(KEY_MAIN_CHANGEBILL_ENTITY.equals(key)) {
			realCardName = KEY_MAIN_REALCARD;
			depreuseName = KEY_MAIN_DEPREUSE;
		}else {
			realCardName = KEY_OTHER_REALCARD;
			depreuseName = KEY_OTHER_DEPREUSE;
		}
		if(deleteEntry != null) {
			DynamicObject realCard = deleteEntry.getDynamicObject(realCardName);
			
			if(realCard!=null) {
				DynamicObject depreuse = deleteEntry.getDynamicObject(depreuseName);
				long realCardId = realCard.getLong("id");
				// An empty depreuse counts as 0, which matches fieldentry rows that have no
				// depreuse1.
				long depreuseId = depreuse == null ? 0l : depreuse.getLong("id");

				//判断该分录删除后，是否有其他分录还在用该实物卡片
				List<Integer> fieldEntryDeleteSeq = new ArrayList<>(2);
				boolean fieldEntrySurplusRealCard = false;
				DynamicObjectCollection fieldentries = model.getEntryEntity("fieldentry");
				if(fieldentries != null) {
					for(DynamicObject fieldentry : fieldentries) {
						DynamicObject curRealCard = fieldentry.getDynamicObject("realcard1");
						DynamicObject curDepreuse = fieldentry.getDynamicObject("depreuse1");
						long curDepreuseId = 0l;
						// Every fieldentry row must carry realcard1, since its id is read
						// directly.
						long curRealCardId = curRealCard.getLong("id");
						if(curDepreuse != null) {
							curDepreuseId = curDepreuse.getLong("id");
						}
						if(curRealCardId == realCardId) {
							if(curDepreuseId == depreuseId) {
								//删除字段变更分录
								fieldEntryDeleteSeq.add(fieldentry.getInt("seq")-1);
							} else {
								//仍有其他分录还在用该实物卡片
								fieldEntrySurplusRealCard = true;
							}
						}
					}
				}

				//判断变更实物信息分录是否需要删除
				DynamicObjectCollection realentryEntries = model.getEntryEntity("realentry");
				int realEntryDeleteSeq = -1;
				if(realentryEntries != null) {
					for(DynamicObject realentry : realentryEntries) {
						DynamicObject curRealCard = realentry.getDynamicObject("realcard");
						long curRealCardId = curRealCard.getLong("id");
						if(curRealCardId == realCardId) {
							realEntryDeleteSeq = realentry.getInt("seq")-1;
						}
					}
				}

				//定位变更实物信息行
                getModel().setEntryCurrentRowIndex("realentry", realEntryDeleteSeq);

				//判断变更账簿信息分录是否需要删除
				int finEntryDeleteSeq = -1;
				// finentry rows are children of realentry rows; setRealCardDetailByEntry writes
				// them with a parent index. After the card's realentry row is made current, this
				// reads that card's fin rows, and they are matched on depreuse alone.
				DynamicObjectCollection finEntries = model.getEntryEntity("finentry");
				if(finEntries != null) {
					for(DynamicObject finEntry : finEntries) {
						DynamicObject curDepreuse = finEntry.getDynamicObject("depreuse");
						long curDepreuseId = curDepreuse.getLong("id");
						if(curDepreuseId == depreuseId) {
							finEntryDeleteSeq = finEntry.getInt("seq")-1;
						}
					}
				}


				// All three searches finish before any deletion. Field rows go in one call with
				// every collected index, and the book row is deleted from the current card's
				// children.
				if(fieldEntryDeleteSeq.size() > 0) {
					model.deleteEntryRows("fieldentry",fieldEntryDeleteSeq.stream().mapToInt(x->x).toArray());
				}

				if(finEntryDeleteSeq != -1) {
                	//删除变更账簿信息行
                    model.deleteEntryRow("finentry", finEntryDeleteSeq);
				}

				// The card row and the operation cache are cleared together, and only when the
				// card has no field rows left under another book.
				if(!fieldEntrySurplusRealCard && realEntryDeleteSeq != -1) {
                    model.deleteEntryRow("realentry",realEntryDeleteSeq );
                    getPageCache().remove(CACHE_REALCARD_OPRATION);
                }
            }else {
				//分录为空时将其作为一个操作单元，直接删除change_type缓存中的信息
				getPageCache().remove(CACHE_REALCARD_OPRATION);
			}

		}
	}
	
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read. A changeitem change validates the new
		// selection, hides all dynamic columns, and redraws both grids for the new items;
		// redrawing also clears the grid rows.
		String property = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		if("changetype".equalsIgnoreCase(property)) {
			setDefaultChangeItem(changeData);
		}else if(KEY_MAIN_REALCARD.equalsIgnoreCase(property)) {
			// 实物卡片变化无需处理
		}else if(KEY_ORG.equalsIgnoreCase(property)){
			orgPropertyChanged(changeData);
		}else if("changeitem".equalsIgnoreCase(property)) {
			validateChangeItems();
			initFiledStatus();
			changeItemAction(changeData);
		}else {
			log.info("未实现的属性改变： " + property);
		}
	}

	private Set<Object> getChangeItems() {
		// Collects the primary keys of the selected change items from the multi-select changeitem
		// field. Each row's fbasedataid must be filled, and an empty selection gives an empty set.
		DynamicObjectCollection changeItems = (DynamicObjectCollection) getModel().getValue("changeitem");
		Set<Object> selectItems = new HashSet<>();
		for (DynamicObject dataBody : changeItems) {
			DynamicObject item = dataBody.getDynamicObject("fbasedataid");
			selectItems.add(item.getPkValue());
		}
		return selectItems;
	}

	private void validateChangeItems() {
		// The validator receives the selected ids. If it throws, propertyChanged stops before any
		// columns or grids are touched.
		Set<Object> changeItems = getChangeItems();
		ChangeItemSelectValidator.validate(changeItems);
	}

	@Override
    public void closedCallBack(ClosedCallBackEvent evt) {
		// A dialog closed without a selection returns null data and changes nothing. Only a
		// ListSelectedRowCollection is handled: its cards are added to both grids by
		// insertSelectRow with no pair filter.
		curTime = System.currentTimeMillis();
		super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), CALLBACK_REALCARD_F7) || StringUtils.equalsIgnoreCase(evt.getActionId(), CALLBACK_REALCARD_FORM)) {
            if (returnData instanceof ListSelectedRowCollection) {
            	ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
            	// The flag holds "1" only for the span of the insertion. It is removed afterwards,
            	// including when the selection was empty.
            	getPageCache().put(CACHE_REALCARD_F7_FLAG_CACHE, "1");
            	if(returnDataList.size()>0) {
	        		List<Long> realCardPKSet = getReturnCardPKSet(returnDataList);
					insertSelectRow(realCardPKSet, null);
	        	}
            	
            	getPageCache().remove(CACHE_REALCARD_F7_FLAG_CACHE);
            }
        } else {
        	log.info("else方法");
        }
    }

	/**
	 * 返回卡片列表
	 * @param selectlist
	 * @return
	 */
	private List<Long> getReturnCardPKSet(ListSelectedRowCollection selectlist){
		// Keeps the selection order and casts each primary key to Long, so every selected key must
		// be a Long.
		List<Long> realCardIds = new ArrayList<>();
	 	for(ListSelectedRow row:selectlist) {
	 		realCardIds.add((Long)row.getPrimaryKeyValue());
	 	}
	 	return realCardIds;
	}
	
	/**
	 * 显示实物卡片f7 form
	 */
	private void showRealCard() {
		// Opens the fa_card_real_base list as a modal, multi-select dialog under the
		// fa_realcard_listf7 form id. Permission checks are on and the filters come from
		// getSelectFilter; the chosen rows come back through closedCallBack.
		final ListShowParameter para = ShowFormHelper.createShowListForm("fa_card_real_base", true);
        para.setCloseCallBack(new CloseCallBack(this, CALLBACK_REALCARD_FORM));
        List<QFilter> filterList = getSelectFilter();
        if(filterList!=null&&filterList.size()>0) {
        	 para.setListFilterParameter(new ListFilterParameter(filterList, null));
        }
        para.setHasRight(true);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("fa_realcard_listf7");
        this.getView().showForm(para);
	}
	
	/**
	 * 实物卡片f7选择过滤条件 
	 * @return
	 */
	private List<QFilter> getSelectFilter() {
		// A card is offered only if it is not already in the main grid, has isbak '0', belongs to
		// the bill's org, and has bizstatus READY and billstatus C. When any selected item is in
		// the change-map set, cards whose sourceflag is LEASECONTRACT or INITLEASECONTRACT are
		// excluded as well.
		IDataModel model = this.getModel();
		List<QFilter> rangeFilterList = new ArrayList<>();
		Set<Object> realCardIds = new HashSet<>();
		Set<Object> mRealCardIds = getReadCardIDByEntity(KEY_MAIN_CHANGEBILL_ENTITY,null);
		realCardIds.addAll(mRealCardIds);
		if(realCardIds.size()>0) {
			rangeFilterList.add(new QFilter("id", "not in", realCardIds));
		}
		
		rangeFilterList.add(new QFilter("isbak","=",'0'));
		
		Date date = (Date)model.getValue(KEY_CHANGE_DATE);
		// The org must be chosen, because unboxing a null org_id to long throws.
		long orgId = (Long) model.getValue("org_id");
		rangeFilterList.add(new QFilter("org","=",orgId)); // 组织过滤
		rangeFilterList.add(new QFilter("bizstatus","=","READY"));
		rangeFilterList.add(new QFilter("billstatus","=","C"));

		//排除 已创建引用关系设置 的实物卡片
		String changeMapStr = getPageCache().get(CHANGE_MAP_CACHE);
		// The set is stored in afterBindData, so this filter relies on the bill having been bound
		// first.
		Set<Object> cardChangeMapItems = (Set<Object>) SerializationUtils.deSerializeFromBase64(changeMapStr);
		Set<Object> changeItems = getChangeItems();
		// 有申请新租赁的字段 才加此过滤
		if (CollectionUtils.containsAny(changeItems, cardChangeMapItems)) {
			rangeFilterList.add(new QFilter("sourceflag", "not in", new String[]{"LEASECONTRACT", "INITLEASECONTRACT"}));
		}
          
        return rangeFilterList;
	}

	/**
	 * 获取 变更项目 [入账时间]
	 * @return
	 */
	private Long getRealAccountDataChangeItemId() {
		// Expects a fa_change_item with number realaccountdate and topic fa_card_real. Its id is
		// read straight from the queried row.
		DynamicObject changeItem = QueryServiceHelper.queryOne("fa_change_item", "id",
				new QFilter[] {new QFilter("number", "=", "realaccountdate"),
						new QFilter("topic", "=", "fa_card_real")});
		return changeItem.getLong("id");
	}

	/**
	 * 设置单据初始值
	 */
	private void setInitValue() {
		// 根据组织自动获取
		Object isChangingMainOrg = this.getModel().getContextVariable("isChangingMainOrg");
		// The default org is set only when the parent view's text starts with
		// "FormView-fa_mainpage_grid". It is then taken from the books and orgs the user may use
		// for fa_change_dept.
		if (isChangingMainOrg == null) { // 通过主页面新建禁用主组织时不需要设值
			// 是否从主页面资产列表新增
			if (this.getView().getParentView() != null && this.getView().getParentView()
					.toString().indexOf("FormView-fa_mainpage_grid")==0 ) {

				List<Long> accountUnits = FaPermissionUtils.getAllBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_change_dept");
				Long org = FaPermissionUtils.getDefaultAcctOrg(accountUnits);
				this.getModel().setValue(KEY_ORG, org);
			}
		}
		IDataModel model = this.getModel();
		// Every new bill starts in status A, with source type "2" and the creator as applicant.
		model.setValue("billstatus", BillStatus.A);
		model.setValue("sourcetype", "2");
		model.setValue("appliantid", model.getValue("creator"));
		
	}
	
	/**
	 * 设置业务日期、入账日期范围
	 */
	private void setDataRange() {
		// Passes the changedate edit to FaBizUtils.setDate. The last argument is true only when
		// the form was opened in ADDNEW status.
		FaBizUtils.setDate(this.getView(), KEY_CHANGE_DATE,(DateEdit) this.getControl(KEY_CHANGE_DATE),
				false, this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW));
	}
	
	/**
	 * 设置账簿缓存，主账簿、其他账簿
	 */
	private void setCacheAssetBook(long orgId) {
		// Reads the org's books and splits them on ismainbook into main and other AssetBook lists.
		// Both lists are stored in the page cache and in objLocalCache. Ids are kept as strings;
		// periods and depreciation systems as longs. For an org with one main book and two others,
		// the lists hold 1 and 2 entries.
		QFilter orgF = new QFilter("org", "=", orgId);
		String selectFields = String.format("%s,%s,%s,%s,%s,%s,%s,%s", "id", "ismainbook", "depreuse",
				"depreuse.name", "basecurrency", "curperiod", "depresystem", "org");
		DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", selectFields, new QFilter[] {orgF});
		List<AssetBook> mAssetBooks = new ArrayList<>();
		List<AssetBook> oAssetBooks = new ArrayList<>();
		for (DynamicObject dy : assetBooks) {
			if (dy.getBoolean("ismainbook")) {
				AssetBook mAssetBook = new AssetBook();
				mAssetBook.orgId = dy.getString("org");
				mAssetBook.assetBookId = dy.getString("id");
				mAssetBook.depreuse = dy.getString("depreuse");
				mAssetBook.depreuseName = dy.getString("depreuse.name");
				mAssetBook.basecurrent = dy.getString("basecurrency");
				mAssetBook.curPeriod = dy.getLong("curperiod");
				mAssetBook.depresystem = dy.getLong("depresystem");
				mAssetBooks.add(mAssetBook);
			} else {
				AssetBook oAssetBook = new AssetBook();
				oAssetBook.orgId = dy.getString("org");
				oAssetBook.depreuse = dy.getString("depreuse");
				oAssetBook.assetBookId = dy.getString("id");
				oAssetBook.depreuseName = dy.getString("depreuse.name");
				oAssetBook.basecurrent = dy.getString("basecurrency");
				oAssetBook.curPeriod = dy.getLong("curperiod");
				oAssetBook.depresystem = dy.getLong("depresystem");
				oAssetBooks.add(oAssetBook);
			}
		}
		
		String mAssetBookStr = SerializationUtils.serializeToBase64(mAssetBooks);
		getPageCache().put(CACHE_MAIN_ASSETBOOK, mAssetBookStr);
		objLocalCache.put(CACHE_MAIN_ASSETBOOK, mAssetBooks);
		
		String otherDepreuseStr = SerializationUtils.serializeToBase64(oAssetBooks);
		getPageCache().put(CACHE_OHTER_ASSETBOOK,otherDepreuseStr);
		objLocalCache.put(CACHE_OHTER_ASSETBOOK, oAssetBooks);
		
		// Visibility of the other grid is decided right after the lists change, so switching the
		// org also updates the container.
		setContainStatus(mAssetBooks,oAssetBooks);
	}
	
	/**
	 * 设置容器状态：如果存在其他账簿则展开其他账簿，而且表头显示
	 */
	private void setContainStatus(List<AssetBook> mAssetBooks,List<AssetBook> oAssetBooks) {
		
		// The other grid shows when the org has a non-main book. For a bill read from the
		// database, it is hidden again unless some fieldentry row uses a depreuse other than the
		// first main book's. Example: with main depreuse 1, rows under depreuse 1 and 2 leave {2},
		// so the grid shows; rows only under 1 leave an empty set and hide it.
		AdvContainer othercontainAp = this.getControl(KEY_OTHER_CHANGE_ADVCONAP_INFO);
		//主变更单，其他变更单账簿类型显示
		Label mainTips = this.getControl(KEY_MAIN_TIPS);
		Label otherTips = this.getControl(KEY_OTHER_TIPS);
		
		boolean showOtherEntry = oAssetBooks.isEmpty()?false:true;
		
		boolean fromDataBase = true;
		
		if(this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
			fromDataBase = true;
		}else {
			fromDataBase = false;
		}
		if(mAssetBooks.size()>0 && fromDataBase) {
			//如果存在变更分录， 则其他账簿分录是否存在主账簿以外的折旧用途，如果没有则不加载其他账簿分录
			String mDepreUseStr = mAssetBooks.get(0).depreuse;
			long mDepreUseId = Long.parseLong(mDepreUseStr);
			DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity("fieldentry");
			Set<Long> depreUseIds = new HashSet<>(fieldEntry.size());
			for(DynamicObject row : fieldEntry) {
				DynamicObject depreUse = row.getDynamicObject("depreuse1");
				if(depreUse == null){
					log.info(String.format("字段变更分录第%s行没有折旧用途",row.getInt("seq")+1));
					continue;
				}
				depreUseIds.add(depreUse.getLong("id"));
			}

			// 去除主账簿折旧用途
			depreUseIds.remove(mDepreUseId);

			// 如果分录用到的非主账簿为空， 则不显示其他变更分录
			if(depreUseIds.size()==0) {
				showOtherEntry = false;
			}
		}
		
		String mainTipStr = "";
		// When the other grid is shown, both tip labels are set to empty strings.
		if(!showOtherEntry) {
			othercontainAp.setCollapse(true);
			getView().setVisible(false, new String[] { KEY_OTHER_CHANGE_ADVCONAP_INFO });
		}else {
			othercontainAp.setCollapse(false);
			getView().setVisible(true, new String[] { KEY_OTHER_CHANGE_ADVCONAP_INFO });
			
			String otherTipStr = "";

			mainTips.setText(mainTipStr);
			otherTips.setText(otherTipStr);
		}
		
	}
	
	/**
	 * Sends one hide call per grid, covering every column that getDynamicFields returns.
	 */
	private void initFiledStatus() {
		IFormView formview = this.getView();
		List<String> dynamicKeys = getDynamicFields(KEY_MAIN_CHANGEBILL_ENTITY);
		setfieldVisible(KEY_MAIN_CHANGEBILL_ENTITY,false,dynamicKeys,formview);
		
		List<String> otherdynamicKeys = getDynamicFields(KEY_OTHER_CHANGEBILL_ENTITY);
		setfieldVisible(KEY_OTHER_CHANGEBILL_ENTITY,false,otherdynamicKeys,formview);
	}
	
	/**
	 * 变更财务组织事件
	 * @param changeData
	 */
	private void orgPropertyChanged(ChangeData changeData) {
		// A cleared org stores null under both asset-book page-cache keys. A new org reloads and
		// re-caches its books, which also updates the other container.
		if(changeData == null) {
			return;
		}
		DynamicObject org = (DynamicObject) changeData.getNewValue();
		if(org == null) {
			// 清空账簿缓存
			getPageCache().put(CACHE_MAIN_ASSETBOOK, null);
			getPageCache().put(CACHE_OHTER_ASSETBOOK, null);
		}
		else {
			setCacheAssetBook(org.getLong("id"));
		}
	}


	/**
	 * 设置变更项默认值
	 * 主账簿： m_realcard|m_fincard|m_bef|m-aft
	 * 次账簿： o_realcard|o_fincard|o_bef|o-aft
	 * @param prefixStr 字段前缀，主账簿为“m”，其他账簿为“o”
	 * @param changeTypeItems 变更项
	 * @param realCard 实物卡片
	 * @param finCard 财务卡片
	 * @param curRow 当前行号
	 */
	private void setInitChangeValue(String prefixStr, List<ChangeTypeItem> changeTypeItems,
			DynamicObject realCard,DynamicObject finCard,int curRow) {
		// Fills one grid row from the card values. For each item the source is the fin card when
		// the topic is fa_card_fin, otherwise the real card, and the value goes into the bef
		// field. The aft field gets the same value for original value, residual value and usage
		// amount in either grid, and null for every other item, so those wait for user input. Any
		// failure is logged and rethrown as a KDBizException naming the topic and item.
		IDataModel model = this.getModel();
		DynamicObject sourceDy = null;
		String error = "";
		Set<String> filedSet = new HashSet<>(6);
		filedSet.add("m_aft_originalval");
		filedSet.add("m_aft_preresidualval");
		filedSet.add("o_aft_originalval");
		filedSet.add("o_aft_preresidualval");
		filedSet.add("m_aft_preusingamount");
		filedSet.add("o_aft_preusingamount");
		for(ChangeTypeItem item:changeTypeItems) {
			sourceDy = item.formMeta.equals("fa_card_fin")?finCard:realCard;
			try {

				Object fieldValue = getValueFromDy(sourceDy, item.itemKey);
				String beforeFiledName = addPerfixKey(prefixStr, PREFIX_KEY_BEFORE, item.itemKey);
				String afterFiledName = addPerfixKey(prefixStr, PREFIX_KEY_AFTER, item.itemKey);

				// 默认方法主要进行变更字段赋值，分类码类型为单独进行赋值
				// 如果为多类别类型，则需要单独为类别字段、分类码进行赋值
				IDataEntityProperty propType = getPropertyType(sourceDy, item.itemKey);
				// Multi-class fields carry a type field next to the value. Type and value go into
				// both bef and aft, and the item is skipped when the source type value is empty.
				if (propType instanceof ItemClassProp) {
					// 多类别字段
					ItemClassProp itemClassField = (ItemClassProp) propType;
					// 类别字段属性名称
					String typeFieldName = itemClassField.getTypePropName();
					Object typeFieldValue = getValueFromDy(sourceDy, typeFieldName);

					// 原始值为空
					if (StringUtils.isEmpty(typeFieldValue.toString())) {
						log.warn("多类别基础资料字段[{}]原始值为空，跳过赋值", beforeFiledName);
						continue;
					}

					// 类别字段与分类码字段同时赋值
					String befTypeField = addPerfixKey(prefixStr, PREFIX_KEY_BEFORE, typeFieldName);
					String aftTypeField = addPerfixKey(prefixStr, PREFIX_KEY_AFTER, typeFieldName);

					model.setValue(befTypeField, typeFieldValue, curRow);
					model.setValue(beforeFiledName, fieldValue, curRow);

					// 多类别赋值，变更后一样进行赋值
					model.setValue(aftTypeField, typeFieldValue, curRow);
					model.setValue(afterFiledName, fieldValue, curRow);
					continue;
				}

				model.setValue(beforeFiledName, fieldValue, curRow);

				// 入账日期变更默认未来适用为false且不可编辑
				if ("m_bef_realaccountdate".equals(beforeFiledName)
						|| "o_bef_realaccountdate".equals(beforeFiledName)) {

					// Changing realaccountdate forces future-apply off, and a use-status change
					// forces it on. The cell is disabled in every row from 0 through curRow, not
					// only in the new row.
					getModel().setValue(prefixStr + "_isadjustdepre", Boolean.FALSE, curRow);
					for (int i = 0; i <= curRow; i++) {
						this.getView().setEnable(Boolean.FALSE, i, new String[]{prefixStr + "_isadjustdepre"});
					}

				}
				// 使用状态变更默认未来适用为true且不可编辑
				else if ("m_bef_usestatus".equals(beforeFiledName)
						|| "o_bef_usestatus".equals(beforeFiledName)) {

					getModel().setValue(prefixStr + "_isadjustdepre", Boolean.TRUE, curRow);
					for (int i = 0; i <= curRow; i++) {
						this.getView().setEnable(Boolean.FALSE, i, new String[]{prefixStr + "_isadjustdepre"});
					}
				}

				// filedSet names the six fields whose after value starts out equal to the before
				// value.
				if (filedSet.contains(afterFiledName)) {

					model.setValue(afterFiledName, fieldValue, curRow);
				} else {

					model.setValue(afterFiledName, null, curRow);
				}
			} catch (Exception ex) {
				log.error(Fa.fetchStackTrace(ex));
				error = String.format(ResManager.loadKDString("%1$s:%2$s不存在。", "FaChangeBillChangeTypeEditPlugin_1", "fi-fa-formplugin"), item.formMeta,item.itemKey);
				throw new KDBizException(error);
			}
		}
	}
	
	/**
	 * @param entityName
	 * @return
	 */
	private List<AssetBook> getAssetBookByEntity(String entityName){
		// The main grid maps to the main-book cache, and any other name maps to the other-book
		// cache. The local map wins; otherwise the page-cache string is deserialized.
		List<AssetBook> result = new ArrayList<>();
		String cacheKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?CACHE_MAIN_ASSETBOOK:CACHE_OHTER_ASSETBOOK;
		result = (List<AssetBook>)objLocalCache.get(cacheKey);
		if(result==null) {
			result = (List<AssetBook>)SerializationUtils.deSerializeFromBase64(getPageCache().get(cacheKey));
		}
		return result;
	}
	
	/**
	 * 从缓存中获取账簿信息
	 * @param key
	 * @return
	 */
	private List<AssetBook> getAssetBookFromCache(String key){
		// Any key other than CACHE_MAIN_ASSETBOOK reads the other-book list.
		List<AssetBook> result = new ArrayList<>();
		String cacheKey = CACHE_MAIN_ASSETBOOK.equals(key)?CACHE_MAIN_ASSETBOOK:CACHE_OHTER_ASSETBOOK;
		result = (List<AssetBook>)objLocalCache.get(cacheKey);
		if(result == null) {
			result = (List<AssetBook>)SerializationUtils.deSerializeFromBase64(getPageCache().get(cacheKey));
		}
		return result;
	}
	/**
	 * 从缓存中获取账簿信息
	 * @return
	 */
	private List<AssetBook> getAssetBookFromCache(){
		// Returns the main books followed by the other books; both lists must be cached.
		List<AssetBook> mainAssetBooks = getAssetBookFromCache(CACHE_MAIN_ASSETBOOK);
		List<AssetBook> otherAssetBooks = getAssetBookFromCache(CACHE_OHTER_ASSETBOOK);
		List<AssetBook> allAssetBooks = new ArrayList<>(mainAssetBooks.size() + otherAssetBooks.size());
		allAssetBooks.addAll(mainAssetBooks);
		allAssetBooks.addAll(otherAssetBooks);
		return  allAssetBooks;
	}
	/**
	 * 获取分录当前实物卡片的位置
	 * @param entityName
	 * @param value
	 * @param containsNull
	 * @return
	 */
	private int getCurRealIndex(String entityName,long value,Boolean containsNull) {
		// Counts the rows before the first row holding the card id (or the first empty card cell
		// when value is 0), then clamps the count to the last row. Rows [5,7,7,9] with value 7
		// give 1; value 8 counts to 4 and is clamped to 3; an empty grid gives -1. With
		// containsNull false, empty rows are not counted. Callers insert at the result plus 1.
		IDataModel model = this.getModel();
		String cardKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_REALCARD:KEY_OTHER_REALCARD;
		int curIndex = 0;
		int entryRows = model.getEntryRowCount(entityName);
		for(int i=0;i<entryRows;i++) {
			DynamicObject realCard = (DynamicObject)model.getValue(cardKey,i);
			if(containsNull || realCard!=null) {
				if((realCard!=null && realCard.getLong("id")==value) || (realCard ==null && value==0)) {
					break;
				}else {
					curIndex = curIndex+1;
				}
			}
		}
		if(entryRows-1 < curIndex) {
			curIndex = entryRows - 1;
		}
		return curIndex;
	}
	
	/**
	 * 组织过滤事件
	 */
	private void beforeOrgSelect(BeforeF7SelectEvent evt) {
		// Restricts the org F7 to orgs with enabled books that the user may use for
		// fa_change_dept, by adding an id-in filter to the list's existing filters.
		final List<Long> orgs = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_change_dept",
				"47156aff000000ac");
		QFilter qFilter = new QFilter("id", "in", orgs);
		List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
		filters.add(qFilter);
	}
	
	/**
	 * 实物卡片插入分录信息
	 */
	public void insertSelectRow(List<Long> realCardPKSet,List<Object> cardAndDepeuses) {
		// Loads the real cards, their fin cards, and the base-data copies used by the grid fields,
		// then adds rows to both grids. An empty list does nothing.
		if(realCardPKSet.size()>0) {							
			Map<String, DynamicObject> realCardsMap = queryRealCards(realCardPKSet);
			Map<String, DynamicObject> finCardsMap = getFinCardByReal_optimize(realCardPKSet,realCardsMap,cardAndDepeuses);
			// 行变更
			if (cardAndDepeuses != null && cardAndDepeuses.size() > 0) {
				// Number-realPk
				Map<String, String> number2RealIdMap = new HashMap<>(realCardPKSet.size(),1f);
				// With a pair list, as when a saved bill reloads, only fin cards whose
				// "realId_depreuseId" is listed are kept, so books the stored bill never touched
				// get no rows. Fin cards are keyed by number, so the number-to-id map translates
				// between the two. Example: with "10_1" listed and card 10 having fin cards in
				// depreuse 1 and 2, only the depreuse-1 card stays.
				for (Map.Entry<String, DynamicObject> entryReal : realCardsMap.entrySet()) {
					number2RealIdMap.put(entryReal.getValue().getString("number"),entryReal.getKey());
				}
				Map<String, DynamicObject> finCardsMapTemp = new HashMap<>(finCardsMap.size(),1f);
				for (Map.Entry<String, DynamicObject> finEntry : finCardsMap.entrySet()) {
					DynamicObject fin = finEntry.getValue();
					String realId = number2RealIdMap.get(fin.getString("number"));
					String depreUseId = fin.getString("depreuse.id");
					if (cardAndDepeuses.contains(realId + "_" + depreUseId)) {
						finCardsMapTemp.put(finEntry.getKey() ,fin);
					}
				}
				finCardsMap = finCardsMapTemp;
			}

			// The grid fields need objects of their own base-data types, so the cards are loaded
			// again in those shapes. The fin copies are keyed "number_depreuseId", like
			// finCardsMap.
			Map<String, DynamicObject> refRealBaseCardsMap = queryRefRealBaseCards(realCardPKSet);
			Map<String, DynamicObject> refFinBaseCardsMap = queryRefFinBaseCards(finCardsMap);

			// An old card id of 0 inserts after the first row with an empty card, or after the
			// last row when no card cell is empty.
			insertSelectRowByReal(realCardPKSet,0l,KEY_MAIN_CHANGEBILL_ENTITY,realCardsMap,finCardsMap,refRealBaseCardsMap,refFinBaseCardsMap);
			insertSelectRowByReal(realCardPKSet,0l,KEY_OTHER_CHANGEBILL_ENTITY,realCardsMap,finCardsMap,refRealBaseCardsMap,refFinBaseCardsMap);							
		}
	}

	/**
	 * 加载数据到不同分录
	 * @param realCardPKSet 实物卡片列表
	 * @param oldRealCardId 原实物卡片
	 * @param entityName 账簿类型
	 */
	public void insertSelectRowByReal(List<Long> realCardPKSet,long oldRealCardId,String entityName,
			Map<String, DynamicObject> realCardsMap,Map<String, DynamicObject> finCardsMap,
			Map<String, DynamicObject> refRealBaseCardsMap,Map<String, DynamicObject> refFinBaseCardsMap) {
		// Inserts one row per card and book and fills it. Returns early when the list is empty,
		// when the other grid has no fa_card_fin item, or when a book's current period has no next
		// period (a tip then names the period type). When no fin card was found at all, main-grid
		// rows appear for every main book. Otherwise a row is added only for a book with a fin
		// card keyed "number_depreuse". After insertion, removeOldRows receives the old card id.
		if(realCardPKSet.size()==0) {
			return ;
		}
		IDataModel model = this.getModel();

		// isAdd is true when the bill has no fieldentry rows yet. In that case the future-apply
		// flag and date are never copied from stored rows.
		boolean isAdd = true;
		DynamicObjectCollection fieldentry = model.getDataEntity().getDynamicObjectCollection("fieldentry");
		if(fieldentry.size() > 0) {
			isAdd = false;
		}
		int curIndex = getCurRealIndex(entityName,oldRealCardId,true);
		//开始插入行的位置
		int startIndex = curIndex + 1;
		String cardKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_REALCARD:KEY_OTHER_REALCARD;
		String finKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_FINCARD:KEY_OTHER_FINCARD;
		String depreuseKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_DEPREUSE:KEY_OTHER_DEPREUSE;
		String currentKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_BASECURRENCY:KEY_OTHER_BASECURRENCY;
		String prefixStr = entityName.equals(KEY_MAIN_CHANGEBILL_ENTITY)?PREFIX_KEY_MAIN:PREFIX_KEY_OTHER;
		//未来适用
		String isAdjustDepreKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_IS_ADJUSTDEPRE:KEY_OTHER_IS_ADJUSTDEPRE;
		// 业务日期
		String bizDateKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_BIZDATE:KEY_OTHER_BIZDATE;
		List<AssetBook> assetBooks = getAssetBookByEntity(entityName);
		List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
		Boolean hasChangeItem = checkChangeItem(entityName,changeTypeItems);
		//没有其他账簿变更项
		if(hasChangeItem == false) {
			return;
		}
		// In the other grid, card/book pairs that are already present are skipped, so selecting a
		// card again does not duplicate its other-book rows.
		Map<String, Integer> cardIndexMap = new HashMap<>();
		if(KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName)) {
			//获取当前变更单的卡片信息
			cardIndexMap = getCardIndexMap(entityName);
		}

		// The books' depreciation systems select the depreciation policies, and their current
		// periods supply the candidate business dates.
		List<AssetBook> assetBookList = getAssetBookByEntity(entityName);
		List<Object> depresystemIdList = new ArrayList<>(assetBookList.size());
		List<Object> curPeriodIdList = new ArrayList<>(assetBookList.size());
		for (AssetBook book: assetBookList) {
			depresystemIdList.add(book.depresystem);
			curPeriodIdList.add(book.curPeriod);
		}

		/** 获取折旧政策集合信息 */
		Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList = AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(depresystemIdList.toArray());
		/** 按资产分类缓存折旧政策 */
		Map<String, DynamicObject> assetcat2PolicyMap = new HashMap();

		Map<Long, DynamicObject> curPeriodId2PeriodMap = new HashMap<>(curPeriodIdList.size());
		Map<Long, DynamicObject> nextPeriodId2PeriodMap= new HashMap<>(curPeriodIdList.size());
		DynamicObject[] curPeriodList = BusinessDataServiceHelper.load(curPeriodIdList.toArray(), EntityMetadataCache.getDataEntityType("bd_period"));
		for (DynamicObject curPeriod: curPeriodList) {
			curPeriodId2PeriodMap.put(curPeriod.getLong("id"), curPeriod);
			// The next period must exist for every book, because a policy whose depreeffect is not
			// "CUR" uses the next period's begin date.
			DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curPeriod, 1);
			if (nextPeriod == null) {
				DynamicObject periodType = curPeriod.getDynamicObject("periodtype");
				getView().showTipNotification(String.format(ResManager.loadKDString("请先维护%s的下一个会计期间",
						"FaChangeBillChangeTypeEditPlugin_2", "fi-fa-formplugin"), periodType.getString("name")), 5000);
				return;
			}
			nextPeriodId2PeriodMap.put(curPeriod.getLong("id"), nextPeriod);
		}


		// beginInit before the loop and endInit after it bracket every setValue below. All the
		// early returns above happen before beginInit.
		model.beginInit();
		//记录已有字段分录的业务日期与未来适用
		Map<String, Date> bizDateMap = new HashMap<>(fieldentry.size());
		Map<String, Boolean> isAdjustDepreMap = new HashMap<>(fieldentry.size());
		// Records the stored business date and future-apply flag per "cardId_depreuseId", taken
		// from the first fieldentry row of each pair.
		for(DynamicObject row : fieldentry) {
			long realCardId = row.getLong(Fa.id("realcard1"));
			long depreUseId = row.getLong(Fa.id("depreuse1"));
			String key = realCardId + "_" + depreUseId;
			if(bizDateMap.containsKey(key)) {
				continue;
			}
			bizDateMap.put(key, row.getDate("bizdate1"));
			isAdjustDepreMap.put(key, row.getBoolean("isadjustdepre1"));
		}
		for (Long realCardId : realCardPKSet) {
			DynamicObject realCard = realCardsMap.get(realCardId.toString());

			//其他账簿分录按卡片所在位置插入
			if(oldRealCardId == 0){
				if(KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName)) {
					curIndex = getCurRealIndex(entityName, realCardId, true);
					startIndex = curIndex + 1;
				}
			}

			//每个账簿插入一行
			for (AssetBook assetBook : assetBooks) {
				String rowKey = String.format("%s_%s", realCardId.toString(), assetBook.depreuse);
				String rowKey4Fin = String.format("%s_%s", realCard.getString("number"), assetBook.depreuse);
				if (KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName) && cardIndexMap.containsKey(rowKey)) {
					continue;
				}

				// The policy entry for the card's category under this book's depreciation system
				// decides the default business date through its depreeffect.
				String catLongNo = realCard.getString("assetcat.longnumber");
				DynamicObject assetPolicyEntry = assetcat2PolicyMap.get(catLongNo);
				if (assetPolicyEntry == null) { // 如果之前不存在
					List<Tuple<String, DynamicObject>> assetPolicyInfo = assetPolicyInfoList.get(assetBook.depresystem);
					assetPolicyEntry = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(catLongNo, assetPolicyInfo);
				}

				DynamicObject curPeriod = curPeriodId2PeriodMap.get(assetBook.curPeriod);
				DynamicObject nextPeriod = nextPeriodId2PeriodMap.get(assetBook.curPeriod);

				// 没有财务卡片时只插入主账簿行
				if ("main_changebillentry".equals(entityName) && finCardsMap.size() == 0) {
					// insertEntryRow returns the new row's index. Incrementing it after the fill
					// places the next book's row directly below. This branch sets only the card
					// and date, with no depreuse, fin card or currency.
					startIndex = model.insertEntryRow(entityName, startIndex);

					model.setValue(cardKey, refRealBaseCardsMap.get(String.valueOf(realCardId)), startIndex);
					Date bizDate = bizDateMap.get(rowKey);
					if (bizDate != null) {
						this.getModel().setValue(bizDateKey, bizDate, startIndex);
					} else {
						// A depreeffect of "CUR" dates the change at the start of the book's
						// current period; any other value dates it at the start of the next
						// period.
						if ("CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
							this.getModel().setValue(bizDateKey, curPeriod.getDate("begindate"), startIndex);
						} else {
							this.getModel().setValue(bizDateKey, nextPeriod.getDate("begindate"), startIndex);
						}
					}
					setInitChangeValue(prefixStr, changeTypeItems, realCard, finCardsMap.get(rowKey4Fin), startIndex);

					++ startIndex;
				} else if (finCardsMap.containsKey(rowKey4Fin)) {
					// 插入存在财务卡片的账簿行

					startIndex = model.insertEntryRow(entityName, startIndex);

					// Rows of books that have a fin card also get the depreuse, the base currency
					// and the fin card base-data copy.
					model.setValue(cardKey, refRealBaseCardsMap.get(String.valueOf(realCardId)), startIndex);
					model.setValue(depreuseKey, assetBook.depreuse, startIndex);
					model.setValue(currentKey, assetBook.basecurrent, startIndex);
					model.setValue(finKey, refFinBaseCardsMap.get(rowKey4Fin), startIndex);


					// Keys finCardId and finCardId_date hold "1"/"0" and a yyyy-MM-dd string.
					// loadReal2Entity and setChangeFieldDetailByEntry write them.
					String fincardId = String.valueOf(finCardsMap.get(rowKey4Fin).getPkValue());
					String isAdjustDepreStr = getPageCache().get(fincardId);
					String date = getPageCache().get(fincardId + "_date");
					// On a bill that already has fieldentry rows, a card/book pair held there keeps
					// its saved flag and date. Otherwise the flag is taken in this order: true for a
					// use-status change, the field default when nothing is cached, else the cached
					// "1"/"0". The date comes from the cache or, failing that, from the depreciation
					// policy.
					if(!isAdd && bizDateMap.containsKey(rowKey)) {
						this.getModel().setValue(bizDateKey, bizDateMap.get(rowKey), startIndex);
						this.getModel().setValue(isAdjustDepreKey, isAdjustDepreMap.get(rowKey), startIndex);
					}else {
						if(isUseStatusChange()){
							this.getModel().setValue(isAdjustDepreKey,Boolean.TRUE, startIndex);
						} else if(StringUtils.isEmpty(isAdjustDepreStr)) {
							this.getModel().setValue(isAdjustDepreKey,getAdjustDepreDefaultValue(isAdjustDepreKey), startIndex);
						} else {
							this.getModel().setValue(isAdjustDepreKey, isAdjustDepreStr, startIndex);
						}
						if(StringUtils.isNotEmpty(date)) {
							this.getModel().setValue(bizDateKey, date, startIndex);
						}else {
							if ("CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
								this.getModel().setValue(bizDateKey, curPeriod.getDate("begindate"), startIndex);
							} else {
								this.getModel().setValue(bizDateKey, nextPeriod.getDate("begindate"), startIndex);
							}
						}
					}
					setInitChangeValue(prefixStr, changeTypeItems, realCard, finCardsMap.get(rowKey4Fin), startIndex);
					++startIndex;
				}
			}
		}
		// removeOldRows gets the old card id as a string, together with the grid's card key.
		Set<String> idStrs = new HashSet<>();
		idStrs.add(Long.toString(oldRealCardId));
		removeOldRows(entityName,cardKey,idStrs,true);
		model.endInit();
	}

	//判断当前单据是否有此类型变更项
	Boolean checkChangeItem(String entityName,List<ChangeTypeItem> changeTypeItems){
		// The other grid shows only fin-card values, so it counts as having items only when at
		// least one item has topic fa_card_fin. The main grid always does.
		Boolean result = false;
		//副变更单没有财务卡片信息变更时，则不显示副变更单
		if(KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName)) {
			for (ChangeTypeItem changeTypeItem : changeTypeItems) {
				if(changeTypeItem.formMeta.equals("fa_card_fin")){
					result = true;
					return result;
				}
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 提交时操作，校验原始卡片变更后的变更是否有效变更，即变更前后值是否发生变化
	 * @return
	 */
	private String checkChangeStatus() {
		// Each grid contributes only its first error. For example, main-grid errors in rows 2 and
		// 4 report row 2 alone.
		String errMsg = "";
		//主账簿
		List<String> mainErrs = checkEntityChangeStatus(KEY_MAIN_CHANGEBILL_ENTITY);
		if(!mainErrs.isEmpty()) {
			errMsg += mainErrs.get(0);
		}
		//其他账簿
		List<String> otherErrs = checkEntityChangeStatus(KEY_OTHER_CHANGEBILL_ENTITY);
		if(!otherErrs.isEmpty()) {
			errMsg += otherErrs.get(0);
		}
		return errMsg;
	}
	
	/**
	 * 保存时的验证，单据中是否含有无变化的行
	 * @return
	 */
	private String checkCardChange4Save() {
		// Joins errors the same way as checkChangeStatus(), but uses the lighter per-row change
		// test applied on save and submit.
		String errMsg = "";
		//主账簿
		List<String> mainErrs = checkEntryCardChange(KEY_MAIN_CHANGEBILL_ENTITY);
		if(!mainErrs.isEmpty()) {
			errMsg += mainErrs.get(0);
		}
		//其他账簿
		List<String> otherErrs = checkEntryCardChange(KEY_OTHER_CHANGEBILL_ENTITY);
		if(!otherErrs.isEmpty()) {
			errMsg += otherErrs.get(0);
		}
		return errMsg;
	}

	/**
	 * 保存前验证单据中无变化的行
	 * @param entryName
	 * @return
	 */
	private List<String> checkEntryCardChange(String entryName){
		// A row passes when at least one item differs between its bef and aft columns by
		// checkChangeStatus(Object, Object); real-card items are ignored in the other grid. Rows
		// are numbered from 1. A row whose aft values are all empty fails; row 3 of the main grid
		// yields "...:3; ".
		List<String> result = new ArrayList<>();
		List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entryName);
		int index = 1;
		for(DynamicObject dy : this.getModel().getEntryEntity(entryName)){
			boolean isChangeFlag = false;
			for (ChangeTypeItem changeTypeItem : changeTypeItems) {
				if(changeTypeItem.formMeta.equals("fa_card_real") && entryName.equals(KEY_OTHER_CHANGEBILL_ENTITY)){
					continue;
				}
				String befProperty = changeTypeItem.mapFields.get(0);
				Object beforeValue = getValueFromDy(dy, befProperty);
				String aftProperty = changeTypeItem.mapFields.get(1);
				Object afterValue = getValueFromDy(dy, aftProperty);

				Boolean changeStatus = checkChangeStatus(beforeValue,afterValue);
				if(changeStatus) {
					isChangeFlag = true;
					break;
				}
			}
			if(!isChangeFlag) {
				String errMsg = KEY_MAIN_CHANGEBILL_ENTITY.equals(entryName)?
						String.format("%s:%s; ", ResManager.loadKDString("主账簿未发生变更，所在行号", "FaChangeBillChangeTypeEditPlugin_15", "fi-fa-formplugin"), index):
						String.format("   %s:%s", ResManager.loadKDString("副账簿未发生变更，所在行号", "FaChangeBillChangeTypeEditPlugin_16", "fi-fa-formplugin"), index);
				result.add(errMsg);
			}
			index ++;
		}
		return result;
	}
	
	/**
	 * 判断实物卡片变更是否有效变更，变更前后值有变化，同时还有是否是未来适用的变更
	 * @param entityName
	 * @return
	 */
	private List<String> checkEntityChangeStatus(String entityName){
		// For each row with a card, every item is checked in order for: a workload/non-workload
		// method switch; realaccountdate on a card that reports getIsAccdate; an adjustable item
		// in non-future-apply mode while the card has a fa_card_dynamic record for that book; and
		// an after realaccountdate outside the allowed range. Start-date, end-date and method
		// errors end the whole scan, so they are the last message. The other two errors end only
		// that row's item loop.
		List<String> result = new ArrayList<>();
		IDataModel model = this.getModel();
		Date changeDate = (Date)model.getValue(KEY_CHANGE_DATE);

		String cardKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_REALCARD:KEY_OTHER_REALCARD;
		String depreuseKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_DEPREUSE:KEY_OTHER_DEPREUSE;
		String isAdjustKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_IS_ADJUSTDEPRE:KEY_OTHER_IS_ADJUSTDEPRE;
		String bizDateKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_BIZDATE:KEY_OTHER_BIZDATE;
		List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
		int rowPos = 0;
    	SimpleDateFormat datePattern = new SimpleDateFormat("yyyy-MM-dd");
    	changeDate = DateUtil.getDateFormat(changeDate, true);
		for(DynamicObject dy : model.getEntryEntity(entityName)){
			++rowPos ;
			if(dy.getDynamicObject(cardKey) == null){
				continue;
			}
			DynamicObject realCard = dy.getDynamicObject(cardKey);
			//账簿
			DynamicObject depreuse = dy.getDynamicObject(depreuseKey);
			boolean isAdjust = dy.getBoolean(isAdjustKey);
			//卡片动态表
			QFilter qmasterId = new QFilter("realcard", "=", realCard.getLong("masterid"));
			QFilter qdepreuse = new QFilter("depreuse", "=", depreuse.getPkValue());
			DynamicObject cardDynamic = BusinessDataServiceHelper.loadSingle("fa_card_dynamic","id",new QFilter[]{qmasterId,qdepreuse});
			boolean isAccdate = FaChangeBillUtil.getIsAccdate(realCard.getLong("masterid"));
			Boolean isChangeFlag = false;
			Boolean errorDepre = false;
        	Boolean errorEndDate = false;
        	Boolean errorStartDate = false;
			for (ChangeTypeItem changeTypeItem : changeTypeItems) {
				if(changeTypeItem.formMeta.equals("fa_card_real") && entityName.equals(KEY_OTHER_CHANGEBILL_ENTITY)){
					continue;
				}
				String befProperty = changeTypeItem.mapFields.get(0);
				Object beforeValue = getValueFromDy(dy, befProperty);
				String aftProperty = changeTypeItem.mapFields.get(1);
				Object afterValue = getValueFromDy(dy, aftProperty);
				String bizdateStr = (String)getValueFromDy(dy, bizDateKey);
				
				Date bizdate = new Date() ;
				Date realaccountdate = realCard.getDate("realaccountdate");
				String time=datePattern.format(realaccountdate);
				
				try {
					bizdate = datePattern.parse(bizdateStr);
					realaccountdate = datePattern.parse(time);
				} catch (ParseException e) {
					 log.error(e);
				}
				DynamicObject org = realCard.getDynamicObject("org");
				DynamicObject assetMainbook = FaBizUtils.getAsstBookByOrg(org.getLong("id"));
				Long curperiodId = assetMainbook.getLong("curperiod");
				DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriod(curperiodId, 1);
				Date nextStartDate = nextPeriod.getDate("enddate");
				
				// Switching between a workload method and any other method is rejected. Both
				// values are depreciation method ids; an empty after value (0) is no switch.
				if(befProperty.indexOf("depremethod")>-1) {
					Long befDepre = (Long)beforeValue;
					Long afterDepre = (Long)afterValue;
					// Example: if before is a workload method and after is a different non-zero
					// method id, the row is rejected. An after value of 0 counts as no change and
					// passes.
					Set<Object> allWorkLoad = FaChangeBillUtil.getAllTypeIsWorkLoad(); 
					if((allWorkLoad.contains(befDepre) || allWorkLoad.contains(afterDepre)) && checkChangeStatus(befDepre, afterDepre)) {
						errorDepre = true;
						break;
					}
				}
				//已追溯调整的卡片不可以未来适用变更入账日期
				if(isAccdate && befProperty.indexOf("realaccountdate") > -1){
					// The row is rejected whenever the card reports getIsAccdate and the bill
					// carries the realaccountdate item, whatever the before and after values are.
					String errStr = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?
							String.format(ResManager.loadKDString("主账簿%d行，存在卡片已使用追溯调整，不可以进行未来适用。", "FaChangeBillChangeTypeEditPlugin_3", "fi-fa-formplugin"), rowPos):
							String.format(ResManager.loadKDString("副账簿%d行，存在卡片已使用追溯调整，不可以进行未来适用。", "FaChangeBillChangeTypeEditPlugin_4", "fi-fa-formplugin"), rowPos);
					result.add(String.valueOf(errStr));
					break;
				}
				//存在动态卡片且当前行不是未来适用时，可追溯调整的变更项不允许追溯调整
				boolean canAdjust = ChangeBillUtils.canAdjustDepre(befProperty);
				// On a card that already has a dynamic record, only a row in future-apply mode may
				// change an adjustable item.
				boolean isDynamicCanAdjust = false;
				if(cardDynamic != null && !isAdjust && canAdjust){
					isDynamicCanAdjust = true;
				}
				if(isDynamicCanAdjust){
					String errStr = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?
							String.format(ResManager.loadKDString("主账簿%d行，存在卡片已使用未来适用，不可以进行追溯调整。", "FaChangeBillChangeTypeEditPlugin_5", "fi-fa-formplugin"), rowPos):
							String.format(ResManager.loadKDString("副账簿%d行，存在卡片已使用未来适用，不可以进行追溯调整。", "FaChangeBillChangeTypeEditPlugin_6", "fi-fa-formplugin"), rowPos);
					result.add(String.valueOf(errStr));
					break;
				}
				//变更后入账日期不能早于账簿适用会计期间类型中最小会计年度的起始日
		    	if(befProperty.indexOf("realaccountdate")>-1) {
		    		//获取所有账簿的会计期间类型
		    		List<DynamicObject> assetbooks = FaBizUtils.getAsstBooksByOrg(org.getLong("id"));
		    		//最小会计期间类型开始日期的集合
		    		List<java.util.Date> periodStartDates = new LinkedList();
		    		// For each book of the org, the earliest begin date among its period type's
		    		// periods is found. The bound is the latest of those dates, so the after date
		    		// may not precede the first period of any book. Example: if one book's periods
		    		// start in year Y and another's in year Y+5, the bound is the second book's
		    		// start.
		    		for(DynamicObject assetbook : assetbooks){
		    			Date compareDate = null;
		    			QFilter qPeriodType = new QFilter("periodtype","=",assetbook.get("periodtype"));
		    			DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,begindate", new QFilter[]{qPeriodType});
		    			for(DynamicObject period : periods){
		    				Date temp = period.getDate("begindate");
		    				if(compareDate == null){
		    					compareDate = temp;
		    				}else{
		    					if(temp.before(compareDate)){
		    						compareDate = temp;
		    					}
		    				}
		    			}
		    			periodStartDates.add(compareDate);
		    		}
		    		Date compareDate = null;
		    		for(java.util.Date date : periodStartDates){
		    			Date temp = date;
	    				if(compareDate == null){
	    					compareDate = temp;
	    				}else{
	    					if(temp.after(compareDate)){
	    						compareDate = temp;
	    					}
	    				}
		    		}
		    		// An empty or unparsable after date leaves afterDate at the current time, and
		    		// the isNotEmpty check keeps an empty value from raising the error.
		    		Date afterDate = new Date();
		    		try {
						afterDate = datePattern.parse(afterValue.toString());
					} catch (ParseException e) {
						//当afterValue为空值
					}
		    		if (afterDate.before(compareDate) && StringUtils.isNotEmpty(afterValue.toString())) {
		    			errorStartDate = true;
		    			break;
		    		}
		    	}
				// 变更后日期不能晚于变更单记账日期
				if(befProperty.indexOf("realaccountdate")>-1) {
					Date afterDate = new Date() ;
					try {
						afterDate = datePattern.parse(afterValue.toString());
					} catch (ParseException e) {
						//当afterValue为空值
					}
					// Rejects an after realaccountdate that is later than the normalized change
					// date.
					if(changeDate.compareTo(afterDate)<0 && StringUtils.isNotEmpty(afterValue.toString())) {
		    			errorEndDate = true;
		    			break;
		    		}
				}
				// The row counts as changed once any item differs, but later items are still
				// checked for the errors above.
				Boolean changeStatus = checkChangeStatus(beforeValue,afterValue);
				if(!isChangeFlag && changeStatus ) {
					isChangeFlag = true;
				}
			}
			
			if (errorStartDate) {
				String errStr = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?
						String.format(ResManager.loadKDString("主账簿%d行存在：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查", "FaChangeBillChangeTypeEditPlugin_9", "fi-fa-formplugin"), rowPos):
							String.format(ResManager.loadKDString("副账簿%d行存在：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查", "FaChangeBillChangeTypeEditPlugin_10", "fi-fa-formplugin"), rowPos);
				result.add(String.valueOf(errStr));
				break;
			}
			if (errorEndDate) {
				String errStr = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?
						String.format(ResManager.loadKDString("主账簿%d行存在：变更后日期不能晚于变更单记账日期，请检查", "FaChangeBillChangeTypeEditPlugin_11", "fi-fa-formplugin"), rowPos):
							String.format(ResManager.loadKDString("副账簿%d行存在：变更后日期不能晚于变更单记账日期，请检查", "FaChangeBillChangeTypeEditPlugin_12", "fi-fa-formplugin"), rowPos);
				result.add(String.valueOf(errStr));
				break;
			}
			if(errorDepre) {
				String errStr = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?
						String.format(ResManager.loadKDString("主账簿%d行存在工作量法与非工作量法相互转换", "FaChangeBillChangeTypeEditPlugin_13", "fi-fa-formplugin"), rowPos):
							String.format(ResManager.loadKDString("副账簿%d行存在工作量法与非工作量法相互转换", "FaChangeBillChangeTypeEditPlugin_14", "fi-fa-formplugin"), rowPos);
				result.add(String.valueOf(errStr));
				break;
			}
			if(!isChangeFlag){
				String errMsg = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?
						String.format("%s:%s; ", ResManager.loadKDString("主账簿未发生变更，所在行号", "FaChangeBillChangeTypeEditPlugin_15", "fi-fa-formplugin"), rowPos):
						String.format("   %s:%s", ResManager.loadKDString("副账簿未发生变更，所在行号", "FaChangeBillChangeTypeEditPlugin_16", "fi-fa-formplugin"), rowPos);
				result.add(errMsg);
			}
		}
		return result;
	}
	
	/**
	 * 获取当前分录中实物卡片的位置
	 * @param entityName
	 * @return
	 */
	private Map<String, Integer> getCardIndexMap(String entityName){
		// Maps "cardPk_depreusePk" to the row index, using 0 for an empty depreuse. Rows without a
		// card are skipped but still counted, so the indexes match grid positions. A duplicated
		// pair keeps its last index.
		IDataModel model = this.getModel();
		Map<String, Integer> result = new LinkedHashMap<>();
		String cardKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_REALCARD:KEY_OTHER_REALCARD;
		String depreuseKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_DEPREUSE:KEY_OTHER_DEPREUSE;
		int pos = 0;
		for(DynamicObject dy : model.getEntryEntity(entityName)){
			DynamicObject realCard = dy.getDynamicObject(cardKey);
			DynamicObject depreuse = dy.getDynamicObject(depreuseKey);
			if(realCard != null){
				Object depruseId = depreuse==null?0l:depreuse.getPkValue();
				result.put(String.format("%s_%s", realCard.getPkValue(),depruseId), pos);
			}
			pos++;
		}
		return result;
	}
	
	/**
	 * 记录当前操作的卡片Id与折旧用途
	 */
	private void setOprationCardCache() {
		// Records the bill's card/book pairs as "cardPk_depreusePk". When both grids are empty the
		// pairs come from fieldentry; otherwise they come from the grids only. An empty result
		// leaves the previous cache value in place.
		IDataModel model = this.getModel();
		Set<Object> realCardIds = new HashSet<>();
		if (model.getEntryRowCount(KEY_MAIN_CHANGEBILL_ENTITY) <= 0 && model.getEntryRowCount(KEY_OTHER_CHANGEBILL_ENTITY) <= 0) {
			for(DynamicObject dy : model.getEntryEntity("fieldentry")) {
				DynamicObject realCard = dy.getDynamicObject("realcard1");
				DynamicObject depreuse = dy.getDynamicObject("depreuse1");
				if(realCard!=null) {
					Object depruseId = depreuse==null?0l:depreuse.getPkValue();
					realCardIds.add(String.format("%s_%s", realCard.getPkValue(),depruseId));
				}
			}
		} else {
			for(DynamicObject dy : model.getEntryEntity("main_changebillentry")) {
				DynamicObject realCard = dy.getDynamicObject("m_realcard");
				DynamicObject depreuse = dy.getDynamicObject("m_depreuse");
				if(realCard!=null) {
					Object depruseId = depreuse==null?0l:depreuse.getPkValue();
					realCardIds.add(String.format("%s_%s", realCard.getPkValue(),depruseId));
				}
			}
			for(DynamicObject dy : model.getEntryEntity(KEY_OTHER_CHANGEBILL_ENTITY)) {
				DynamicObject realCard = dy.getDynamicObject("o_realcard");
				DynamicObject depreuse = dy.getDynamicObject("o_depreuse");
				if(realCard!=null) {
					Object depruseId = depreuse==null?0l:depreuse.getPkValue();
					realCardIds.add(String.format("%s_%s", realCard.getPkValue(),depruseId));
				}
			}
		}

		if(realCardIds.size()>0) {
			String realCardsStr = SerializationUtils.serializeToBase64(realCardIds);
			getPageCache().put(CACHE_REALCARD_OPRATION, realCardsStr);
		}
	}
	
	
	
	/**
	 * 根据字段分录的实物卡片、实物卡片账簿、变更字段加载变更单分录的主账簿、其他账簿实物卡片、财务卡片行
	 */
	private void loadReal2Entity() {
		// Rebuilds both grids from fieldentry. Rows are grouped by "cardId_depreuseId" into main
		// and other groups, and rows without a depreuse take the first main book's. Each fin
		// card's stored flag and date go to the page cache and the distinct pairs become the
		// operation cache. The grids are then cleared and refilled by insertSelectRow, and
		// loadEntryModel writes the stored values. Example: with main depreuse 1, (10, 1,
		// originalval), (10, 1, preresidualval) and (10, 2, originalval) give main 10_1 with two
		// fields and other 10_2 with one.
		IDataModel model = this.getModel();
		//字段分录中的卡片-账簿合而为一，并将主账簿与其他账簿分开存储
		Map<String,ChangeBillEntry> mainEntry = new LinkedHashMap<>();
		Map<String,ChangeBillEntry> otherEntry = new LinkedHashMap<>();

		List<AssetBook> mainAssetBooks = getAssetBookByEntity(KEY_MAIN_CHANGEBILL_ENTITY);
		List<Long> mainDepreuses = mainAssetBooks.stream().map(book -> Long.parseLong(book.depreuse)).collect(Collectors.toList());
		Long defmDepreuseId = mainDepreuses.size()>0?mainDepreuses.get(0):0l;

		List<Object> cardAndDepeuses = new ArrayList<>();// 卡片-折旧用途列表
		for(DynamicObject dy : model.getEntryEntity("fieldentry")) {
			// Every fieldentry row must carry realcard1.
			Long realCardId = dy.getDynamicObject("realcard1").getLong("id");
			Long finCardId = getDyPkValue(dy, "fincard1");
			Long depreuseId = getDyPkValue(dy, "depreuse1");
			if(depreuseId == 0l && mainDepreuses.size()>0) {
				depreuseId = defmDepreuseId;
			}

			String realAndDep = String.format("%s_%s", realCardId, depreuseId);
			if (!cardAndDepeuses.contains(realAndDep)) {
				cardAndDepeuses.add(realAndDep);
			}

			Long baseCurrencyId = getDyPkValue(dy, "basecurrency1");
			String fieldName = dy.getString("field");
			String beforeStr = dy.getString("beforevalue");
			String afterStr = dy.getString("aftervalue");
			String reasonStr = dy.getString("reason");
			String isAdjustdepre = dy.getString("isadjustdepre1");
			Date date = dy.getDate("bizdate1");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Rows without a fin card write under the keys "0" and "0_date".
			getPageCache().put(String.valueOf(finCardId),isAdjustdepre);
			getPageCache().put(finCardId + "_date", date==null ? "" : sdf.format(date));

			//主账簿
			if(mainDepreuses.contains(depreuseId)) {
				addField2ChangeEntry(mainEntry,realCardId,finCardId,depreuseId,baseCurrencyId,fieldName,beforeStr,afterStr,reasonStr);
			}else {
				//其他账簿
				addField2ChangeEntry(otherEntry,realCardId,finCardId,depreuseId,baseCurrencyId,fieldName,beforeStr,afterStr,reasonStr);
			}
		}

		// 用于控制实物卡片状态
		String cardsStr = SerializationUtils.serializeToBase64(new HashSet<Object>(cardAndDepeuses));
		getPageCache().put(CACHE_REALCARD_OPRATION, cardsStr);

		// Card ids are taken from the pairs in first-seen order without repeats. Nothing further
		// happens when fieldentry is empty.
		List<Long> cardIds = new ArrayList<>(cardAndDepeuses.size());
		for (Object idStr : cardAndDepeuses) {
			Long cardId = Long.valueOf(idStr.toString().split("_")[0]);
			if (!cardIds.contains(cardId)) {
				cardIds.add(Long.valueOf(idStr.toString().split("_")[0]));
			}
		}
		
		// 非空校验
		if(cardIds.size() == 0) return;
		//加载数据到实体之前，清空被绑定行的数据
		model.beginInit();
		//清空主账簿
		model.deleteEntryData(KEY_MAIN_CHANGEBILL_ENTITY);
		//清空其他账簿
		model.deleteEntryData(KEY_OTHER_CHANGEBILL_ENTITY);

		// A bill without an id gets no pair filter, so every book with a fin card gets a row.
		List<Object> usedCardAndDepeuses = model.getDataEntity().getLong("id") == 0l ? null : cardAndDepeuses;
		//插入分录数据
		insertSelectRow(cardIds, usedCardAndDepeuses);
		
		//绑定行列表数据
		loadEntryModel(mainEntry,KEY_MAIN_CHANGEBILL_ENTITY,defmDepreuseId);
		// Values are written after insertion, so they overwrite the defaults that
		// setInitChangeValue put into the new rows.
		loadEntryModel(otherEntry,KEY_OTHER_CHANGEBILL_ENTITY,defmDepreuseId);
		model.endInit();
		
		this.getView().updateView(KEY_MAIN_CHANGEBILL_ENTITY);
		this.getView().updateView(KEY_OTHER_CHANGEBILL_ENTITY);
	}
	
	/**
	 * 返回dy中属性的id
	 * @param dy
	 * @param propertyName
	 * @return
	 */
	private Long getDyPkValue(DynamicObject dy, String propertyName) {
		// Returns the referenced object's id, or 0 when the field is empty.
		Long id=0l;
		if(dy.getDynamicObject(propertyName)!=null) {
			id = dy.getDynamicObject(propertyName).getLong("id");
		}
		return id;
	}
	
	/**
	 * 将字段分录中不同的字段转换为账簿-卡片的存在模式，多个变更字段放在一个map中
	 * @param changeEntryMap
	 * @param realCardId
	 * @param finCardId
	 * @param depreuseId
	 * @param baseCurrencyId
	 * @param fieldName
	 * @param beforeStr
	 * @param afterStr
	 * @param reasonStr
	 */
	private void addField2ChangeEntry(Map<String,ChangeBillEntry> changeEntryMap,
			Long realCardId,Long finCardId,Long depreuseId,Long baseCurrencyId,
			String fieldName,String beforeStr,String afterStr,String reasonStr) {
		// The first field row of a pair creates the entry with card, fin card, book, currency and
		// reason. Later rows of the pair only add their field, so the first row's reason is kept.
		String keyStr = String.format("%s_%s",realCardId,depreuseId);
		ChangeBillEntry changeEntryMapV = changeEntryMap.get(keyStr);
		if(changeEntryMapV != null) {
			FieldEntry curEntry = getFieldEntry(fieldName, beforeStr, afterStr);
			changeEntryMapV.fieldEntryList.add(curEntry);
			
		}else {
			ChangeBillEntry changeEntry = new ChangeBillEntry();
			changeEntry.realCard = realCardId;
			changeEntry.finCard = finCardId;
			changeEntry.depreuse = depreuseId;
			changeEntry.basecurrent = baseCurrencyId;
			changeEntry.reason = reasonStr;
			List<FieldEntry> fieldEntrys = new ArrayList<>();
			FieldEntry curEntry = getFieldEntry(fieldName, beforeStr, afterStr);
			fieldEntrys.add(curEntry);
			changeEntry.fieldEntryList = fieldEntrys;
			changeEntryMap.put(keyStr, changeEntry);
		}
	}
	
	/**
	 * Splits the stored "topic.item" name. "fa_card_fin.originalval" gives topic fa_card_fin and
	 * field originalval; a name without a dot gives an empty topic and the whole name as field.
	 */
	FieldEntry getFieldEntry(String fieldName, String beforeStr,String afterStr) {
		FieldEntry fieldEntry = new FieldEntry();
		fieldEntry.beforeValue = beforeStr;
		fieldEntry.afterValue = afterStr;
		String[] filedArr = fieldName.split("\\.");
		fieldEntry.filedName = filedArr.length == 1 ? filedArr[0]:filedArr[1];
		fieldEntry.formMeta = filedArr.length == 1?"":filedArr[0];
		return fieldEntry;
	}
	
	/**
	 * 将map中的值绑定到分录
	 * @param changeEntryMap
	 * @param entityName
	 * @param defmDepreuseId 主账簿默认折旧用途
	 */
	private void loadEntryModel(Map<String,ChangeBillEntry> changeEntryMap,String entityName, Long defmDepreuseId) {
		// Writes the stored reason and before/after strings into each grid row whose
		// "cardPk_depreuseId" has an entry; main rows without a depreuse use the default main
		// depreuse. Multi-class fields are written in a second pass, once their type fields hold a
		// value. Every row must have a card.
		IDataModel model = this.getModel();
		
		String cardKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_REALCARD:KEY_OTHER_REALCARD;
		String depreuseKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_DEPREUSE:KEY_OTHER_DEPREUSE;
		String reasonKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_REASON:KEY_OTHER_REASON;
		String prefixStr = entityName.equals(KEY_MAIN_CHANGEBILL_ENTITY)?PREFIX_KEY_MAIN:PREFIX_KEY_OTHER;
		
		List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
		
		String beforeFiledName="";
		String afterFiledName="";
		Boolean hasChangeItem = checkChangeItem(entityName,changeTypeItems);
		//没有其他账簿变更项
		if(hasChangeItem == false) {
			return;
		}
		//主账簿、其他账簿账簿
		for(int rowIndex=0;rowIndex<model.getEntryRowCount(entityName);rowIndex++) {
			DynamicObject realDy = (DynamicObject)model.getValue(cardKey,rowIndex);
			DynamicObject depreuseDy = (DynamicObject)model.getValue(depreuseKey,rowIndex);
			Object depreuseId = depreuseDy==null?defmDepreuseId:depreuseDy.getPkValue();
			
			String keyStr = String.format("%s_%s",realDy.getPkValue(),depreuseId);
			
			if(changeEntryMap.containsKey(keyStr)) {
				
				ChangeBillEntry changeRow = changeEntryMap.get(keyStr);
				
				model.setValue(reasonKey, changeRow.reason, rowIndex);
				
				//倒置字段分录的顺序
				Collections.reverse(changeRow.fieldEntryList);
				
				// The field list is reversed in place before writing, so fields are set in the
				// opposite order to the fieldentry rows.
				for(FieldEntry fieldEntry :changeRow.fieldEntryList) {
					//设置变更前数据
					beforeFiledName = addPerfixKey(prefixStr,PREFIX_KEY_BEFORE,fieldEntry.filedName);
					// A stored "0" goes to processBaseDataShow: a base-data field is cleared, and
					// any other field keeps its current value.
					if("0".equals(fieldEntry.beforeValue)) {
						processBaseDataShow(beforeFiledName, fieldEntry, rowIndex);
					}else {
						// 非多类别字段正常赋值，多类别在下面单独处理
						IDataEntityProperty propType = model.getProperty(beforeFiledName);
						if (!(propType instanceof ItemClassProp)) {
							model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
						}
					}
					
					//设置变更后数据
					afterFiledName = addPerfixKey(prefixStr,PREFIX_KEY_AFTER,fieldEntry.filedName);
					if("0".equals(fieldEntry.afterValue)) {
						processBaseDataShow(afterFiledName, fieldEntry, rowIndex);
					}else {
						IDataEntityProperty propType = model.getProperty(afterFiledName);
						// 非多类别字段正常赋值，多类别在下面单独处理
						if (!(propType instanceof ItemClassProp)) {
							model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
						}
					}
				}

				// 分析变更前后值，针对其中多类别属性进行单独处理
				for(FieldEntry fieldEntry :changeRow.fieldEntryList) {
					// 变更前属性赋值
					beforeFiledName = addPerfixKey(prefixStr,PREFIX_KEY_BEFORE,fieldEntry.filedName);
					// The before value is written only when the row's type field already has a
					// value.
					IDataEntityProperty befPropType = model.getProperty(beforeFiledName);
					if (befPropType instanceof ItemClassProp) {
						// 多类别字段
						ItemClassProp itemClassField = (ItemClassProp) befPropType;
						String typeFieldName = itemClassField.getTypePropName();
						Object typeFieldValue = model.getValue(typeFieldName, rowIndex);
						// 类别属性不为空时才设值
						if (typeFieldValue != null && !StringUtils.isEmpty(typeFieldValue.toString())) {
							model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
						}
					}

					// 变更后属性赋值
					afterFiledName = addPerfixKey(prefixStr,PREFIX_KEY_AFTER,fieldEntry.filedName);
					IDataEntityProperty aftPropType = model.getProperty(afterFiledName);
					if (aftPropType instanceof ItemClassProp) {
						// 多类别字段
						ItemClassProp itemClassField = (ItemClassProp)aftPropType;
						String typeFieldName = itemClassField.getTypePropName();
						Object typeFieldValue = model.getValue(typeFieldName, rowIndex);
						if (typeFieldValue == null) {
							// 变更后类别属性为空时取变更前的类别属性
							String befTypeFieldName = typeFieldName.replaceFirst("aft", "bef");
							// An empty after type field is filled from the matching before type
							// field, found by replacing the first "aft" in its name with "bef";
							// m_aft_x becomes m_bef_x.
							typeFieldValue = model.getValue(befTypeFieldName, rowIndex);
							model.setValue(typeFieldName, typeFieldValue, rowIndex);
						}
						// 只对类别编码不为空的实体进行处理
						if (typeFieldValue != null && !StringUtils.isEmpty(typeFieldValue.toString())) {
							model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 处理直接写基础资料Id的数据
	 * @param showFiledName
	 * @param fieldEntry
	 * @param rowIndex
	 */
	private void processBaseDataShow(String showFiledName,FieldEntry fieldEntry,int rowIndex) {
		// Looks up the field in the stored topic's entity metadata, memoised in ThreadCache per
		// topic, and clears the shown field only for a BasedataProp. A stored "0" for any other
		// field type leaves the cell unchanged.
		String filedName = fieldEntry.filedName;
		String formMeta = fieldEntry.formMeta;
		final DataEntityPropertyCollection properties = (DataEntityPropertyCollection) ThreadCache.get("changebilledit" + formMeta, () -> {
            return EntityMetadataCache.getDataEntityType(formMeta).getProperties();
        }, true);
        final IDataEntityProperty property = properties.get(filedName);
		if(property instanceof BasedataProp) {
			this.getModel().setValue(showFiledName, null, rowIndex);
		}
	}
	
	/**
	 * 根据新建节点变更类型初始化变更项
	 */
	private void initChangeItems() {
		// When the bill has a change type but no selected items, as for a bill opened from a
		// change-type node, every item of the type is selected and both grids are redrawn from the
		// type loaded through the cache. Otherwise the existing selection drives the redraw; with
		// neither, only a warning is logged.
		IDataModel model = this.getModel();
		DynamicObject changeType = (DynamicObject)model.getValue("changetype");
		DynamicObjectCollection changeItems = model.getDataEntity().getDynamicObjectCollection("changeitem");
		if(changeType != null && CollectionUtils.isEmpty(changeItems)) {
			DynamicObjectCollection entries = changeType.getDynamicObjectCollection("changetypeentry");
			List<Object> changeItemsPK = new ArrayList<>(entries.size());
			for(DynamicObject entry : entries) {
				DynamicObject changeItem = entry.getDynamicObject("changeitem");
				changeItemsPK.add(changeItem.getPkValue());
			}
			this.getModel().setValue("changeitem", changeItemsPK.toArray(new Object[0]));
			
			//从基础资料中获取分录变更信息设置到main 和other 表头,这里查询缓存
			String selectFieldStr = "changeitem.id,changeitem.name,changeitem.number,"
					+ "changeitem.topic,issystem,masterid,name,number";  
			DynamicObject changeTypeDy = BusinessDataServiceHelper.loadSingleFromCache(
					changeType.getPkValue(), "fa_change_type", selectFieldStr);
			//主账簿变更项
			List<ChangeTypeItem> mainChangeTypeItems = getChangeTypeItems(changeTypeDy,KEY_MAIN_CHANGEBILL_ENTITY);
			showDyanamicEntity(KEY_MAIN_CHANGEBILL_ENTITY,mainChangeTypeItems);
			//其他账簿变更项
			List<ChangeTypeItem> otherChangeTypeItems = getChangeTypeItems(changeTypeDy,KEY_OTHER_CHANGEBILL_ENTITY);
			showDyanamicEntity(KEY_OTHER_CHANGEBILL_ENTITY,otherChangeTypeItems);
		}else if(!CollectionUtils.isEmpty(changeItems)) {
			initChangeItems(changeItems);
		}else {
			log.warn("变更单数据异常,变更项不正确");
		}
	}
	
	/**
	 * 根据变更项分录中的数据初始化分录
	 * @param changeItems
	 */
	private void initChangeItems(DynamicObjectCollection changeItems) {
		// Builds matching main and other item lists from the selection and redraws both grids,
		// which clears their rows. The other container is hidden when no item has topic
		// fa_card_fin, and shown only when the org has a non-main book. With an fa_card_fin item
		// but no such book, its state is left as it is.
		if(changeItems == null || changeItems.size()==0) {
			return;
		}
		//从基础资料中获取分录变更信息设置到main 和other 表头
		IDataModel model = this.getModel();
		String topic = "";
		List<ChangeTypeItem> mainChangeItems = new ArrayList<>();
		List<ChangeTypeItem> otherChangeItems = new ArrayList<>();
		String mainPrefix = PREFIX_KEY_MAIN;
		String otherPrefix = PREFIX_KEY_OTHER;
		boolean hasFinItem = false;
		
		for(DynamicObject baseData : changeItems) {
			DynamicObject baseItemDy = baseData.getDynamicObject("fbasedataid");
			String number = baseItemDy.getString("number");
			topic = baseItemDy.getString("topic");
			if(!hasFinItem && "fa_card_fin".equalsIgnoreCase(topic)) {
				hasFinItem = true;
			}
			
			List<String> mainFields = new ArrayList<>(2);
			String before = addPerfixKey(mainPrefix,PREFIX_KEY_BEFORE,number);
			String after = addPerfixKey(mainPrefix,PREFIX_KEY_AFTER,number);
			mainFields.add(before);
			mainFields.add(after);
			
			List<String> otherFields = new ArrayList<>(2);
			before = addPerfixKey(otherPrefix,PREFIX_KEY_BEFORE,number);
			after = addPerfixKey(otherPrefix,PREFIX_KEY_AFTER,number);
			otherFields.add(before);
			otherFields.add(after);
			
			ChangeTypeItem mainItem = convert2ChangeTypeItem(baseItemDy,mainFields);
			ChangeTypeItem otherItem = convert2ChangeTypeItem(baseItemDy,otherFields);
			
			mainChangeItems.add(mainItem);
			otherChangeItems.add(otherItem);
		}
		showDyanamicEntity(KEY_MAIN_CHANGEBILL_ENTITY,mainChangeItems);
		showDyanamicEntity(KEY_OTHER_CHANGEBILL_ENTITY,otherChangeItems);
		//如果是财务卡片变更项，则显示其他账簿表头
		if(!hasFinItem) {
			AdvContainer othercontainAp = this.getControl(KEY_OTHER_CHANGE_ADVCONAP_INFO);
			othercontainAp.setCollapse(true);
			getView().setVisible(false, new String[] { KEY_OTHER_CHANGE_ADVCONAP_INFO });
		}else {
			
			//如果组织存在副账簿，则显示其他账簿表头
			DynamicObject org = (DynamicObject)model.getValue(KEY_ORG);

			if(org!=null) {
				// 当选定组织下非主账簿时才显示其他账簿
				QFilter filters[] = new QFilter[] {
						new QFilter("org","=",org.getLong("id")),
						new QFilter("ismainbook","=",false),
				};
				boolean exists = QueryServiceHelper.exists("fa_assetbook", filters);
				if(exists) {
					AdvContainer othercontainAp = this.getControl(KEY_OTHER_CHANGE_ADVCONAP_INFO);
					othercontainAp.setCollapse(false);
					getView().setVisible(true, new String[] { KEY_OTHER_CHANGE_ADVCONAP_INFO });
				}
			}
			
		}
	}
	
	/**
	 * 加载变更类型到缓存
	 */
	private void setChangeTypeCache() {
		// Loads the change type through loadSingleFromCache and keeps no reference to the result.
		IDataModel model = this.getModel();
		DynamicObject changeType = model.getDataEntity().getDynamicObject("changetype");
		if(changeType != null) {
			String selectFieldStr = "changeitem.id,changeitem.name,changeitem.number,"
					+ "changeitem.topic,issystem,masterid,name,number";  
			BusinessDataServiceHelper.loadSingleFromCache(
					changeType.getPkValue(), "fa_change_type", selectFieldStr);
		}
	}

	/**
	 * 当Changetype改变时，给相关变更项赋值
	 * @param changeData
	 */
	private void setDefaultChangeItem(ChangeData changeData) {
		// Clearing the type clears the selection. Otherwise the selection becomes every item of
		// the new type, loaded fresh; an id that loads nothing leaves the selection as it is.
		DynamicObject changeType = (DynamicObject)changeData.getNewValue();
		if(changeType==null) {
			getModel().setValue("changeitem", null);
			return;
		}
		String selectFieldStr = "changeitem.id,changeitem.name,changeitem.number,"
				+ "changeitem.topic,issystem,masterid,name,number";  
		DynamicObject changeTypeDy = BusinessDataServiceHelper.loadSingle(
				changeType.getPkValue(), "fa_change_type", selectFieldStr);
		if(changeTypeDy==null) {
			return;
		}
		DynamicObjectCollection entries = changeTypeDy.getDynamicObjectCollection("changetypeentry");
		
		List<Object> changeItems = new ArrayList<>(entries.size());
		for(DynamicObject entry : entries) {
			DynamicObject changeItem = entry.getDynamicObject("changeitem");
			changeItems.add(changeItem.getPkValue());
		}
		getModel().setValue("changeitem", changeItems.toArray(new Object[0]));
	}

	/**
	 * 变更项改变后重新设置分录、是否显示其他账簿
	 * @param changeData
	 */
	private void changeItemAction(ChangeData changeData) {
		// The new value of the changeitem field drives the redraw of both grids.
		DynamicObjectCollection changeItems = (DynamicObjectCollection)changeData.getNewValue();
		initChangeItems(changeItems);
	}
	
	
	/**
	 * 选择变更类型类型后变更分录、是否显示其他账簿
	 * @param changeData
	 */
	private void changeTypeAction(ChangeData changeData) {
		/*
		根据变更项是否有财务卡片的变更进行变更单变更项的设定
		*/
		//变更类型变化，缓存操作行的数据
		if(changeData == null ||  changeData.getNewValue() == null) {
			return;
		}
		// Drops the recorded pairs, then shows or hides the other container by the same rule as
		// initChangeItems, based on the type's own items. A type that cannot be loaded counts as
		// having no fa_card_fin item.
		getPageCache().remove(CACHE_REALCARD_OPRATION);
		DynamicObject changeType = (DynamicObject)changeData.getNewValue();
		String selectFieldStr = "changeitem.id,changeitem.name,changeitem.number,"
				+ "changeitem.topic,issystem,masterid,name,number";  
		DynamicObject changeTypeDy = BusinessDataServiceHelper.loadSingle(
				changeType.getPkValue(), "fa_change_type", selectFieldStr);
		boolean hasFinItem = false;
		DynamicObjectCollection entries = new DynamicObjectCollection();
		if(changeTypeDy!=null) {
			entries = changeTypeDy.getDynamicObjectCollection("changetypeentry");
		}
		for(DynamicObject entry : entries) {
			DynamicObject changeItem = entry.getDynamicObject("changeitem");
			if("fa_card_fin".equalsIgnoreCase(changeItem.getString("topic"))) {
				hasFinItem = true;
				break;
			}
		}
		//如果是财务卡片变更项，则显示其他账簿表头
		if(!hasFinItem) {
			AdvContainer othercontainAp = this.getControl(KEY_OTHER_CHANGE_ADVCONAP_INFO);
			othercontainAp.setCollapse(true);
			getView().setVisible(false, new String[] { KEY_OTHER_CHANGE_ADVCONAP_INFO });
		}else {
			//如果组织存在副账簿，则显示其他账簿表头
			IDataModel model = this.getModel();
			DynamicObject org = (DynamicObject)model.getValue(KEY_ORG);
			if(org!=null) {
				// 当选定组织下非主账簿时才显示其他账簿
				QFilter filters[] = new QFilter[] {
						new QFilter("org","=",org.getLong("id")),
						new QFilter("ismainbook","=",false),
				};
				boolean exists = QueryServiceHelper.exists("fa_assetbook", filters);
				if(exists) {
					AdvContainer othercontainAp = this.getControl(KEY_OTHER_CHANGE_ADVCONAP_INFO);
					othercontainAp.setCollapse(false);
					getView().setVisible(true, new String[] { KEY_OTHER_CHANGE_ADVCONAP_INFO });
				}
			}
		}
	}

	
	/**
	 * 删除行前，将相关行的实物卡片的Id缓存起来
	 * @param rows
	 */
	private void SetBefDeleteCardPKsCache(int[] rows) {
		// Collects the card ids of the main rows being deleted, removes every recorded pair whose
		// card is among them, and stores the ids under the delete key. Example: pairs {10_1, 10_2,
		// 11_1} with a deleted row for card 10 leave {11_1}.
		if(rows==null || rows.length==0) {
			return;
		}
		Set<Object> realCardIds = new HashSet<>();
		IDataModel model = this.getModel();
		for(int i:rows) {
			// Only main-grid card cells are read; beforeDeleteRow calls this for the main grid
			// alone.
			DynamicObject realCard = (DynamicObject)model.getValue("m_realcard",i);
			if(realCard!=null) {
				realCardIds.add(realCard.getPkValue());
			}
		}

		// 需要删除操作缓存中的卡片
		Set<Object> cardIds = new HashSet<>();
		String cardsStr = getPageCache().get(CACHE_REALCARD_OPRATION);
		if(StringUtils.isNotEmpty(cardsStr)) {
			cardIds = (Set<Object>) SerializationUtils.deSerializeFromBase64(cardsStr);
			Iterator<Object> iterator = cardIds.iterator();
			while (iterator.hasNext()) {
				String operCard = iterator.next().toString();
				Object operCardId = Long.valueOf(operCard.split("_")[0]);
				if (realCardIds.contains(operCardId)) {
					iterator.remove();
				}
			}

			String realCardsStr = SerializationUtils.serializeToBase64(cardIds);
			getPageCache().put(CACHE_REALCARD_OPRATION, realCardsStr);
		}

		String pkStr = SerializationUtils.serializeToBase64(realCardIds);
		getPageCache().put(CACHE_DELETE_REALCARD_PK, pkStr);
	}

	/**
	 * 显示动态变更项并缓存变更项
	 */
	private void showDyanamicEntity(String entityName,List<ChangeTypeItem> changeTypeItems) {
		// Redraws the grid for the items, then caches the item list under the grid key in both the
		// page cache and objLocalCache, where getChangeTypeItemsByCache reads it.
		reDrawGrid(entityName,changeTypeItems);
		String itemsStr = SerializationUtils.serializeToBase64(changeTypeItems);
		getPageCache().put(entityName, itemsStr);
		objLocalCache.put(entityName, changeTypeItems);
	}
	
	/**
	 * 按表单归集主账簿、其他账簿的变更项
	 * @return
	 */
	private Map<String,Set<String>> getAllChangeTypeItems(){
		// Groups the item numbers of both grids by topic, for example {fa_card_real: [usestatus],
		// fa_card_fin: [originalval]}. The card queries use these sets to add fields.
		Map<String,Set<String>> result = new HashMap<>();
		List<ChangeTypeItem> mainChangeItems = getChangeTypeItemsByCache(KEY_MAIN_CHANGEBILL_ENTITY);
		List<ChangeTypeItem> otherChangeItems = getChangeTypeItemsByCache(KEY_OTHER_CHANGEBILL_ENTITY);
		for(ChangeTypeItem changeItem : mainChangeItems) {
			if(result.containsKey(changeItem.formMeta)) {
				result.get(changeItem.formMeta).add(changeItem.itemKey);
			}else {
				Set<String> items = new HashSet<>();
				items.add(changeItem.itemKey);
				result.put(changeItem.formMeta, items);
			}
		}
		for(ChangeTypeItem changeItem : otherChangeItems) {
			if(result.containsKey(changeItem.formMeta)) {
				result.get(changeItem.formMeta).add(changeItem.itemKey);
			}else {
				Set<String> items = new HashSet<>();
				items.add(changeItem.itemKey);
				result.put(changeItem.formMeta, items);
			}
		}
		return result;
	}
	
	/**
	 * 获取主账簿、其他账簿的变更项
	 * @param entityname
	 * @return
	 */
	private List<ChangeTypeItem> getChangeTypeItemsByCache(String entityname) {
		// Checks the local map first, then the page cache, and returns an empty list when neither
		// holds the grid key.
		List<ChangeTypeItem> changeItems = new ArrayList<>();
		
		Object obj = objLocalCache.get(entityname);
		if(obj != null) {
			return (List<ChangeTypeItem>)obj;
		}
		String cacheObj = getPageCache().get(entityname);
		if(cacheObj==null) {
			return changeItems;
		}
		changeItems = (List<ChangeTypeItem>)SerializationUtils.deSerializeFromBase64(cacheObj);
		return changeItems;
	}
	
	/**
	 * 获取变更基础资料中的分录
	 * @param changeType
	 * @return
	 */
	private List<ChangeTypeItem> getChangeTypeItems(DynamicObject changeType,String entiryName){
		// Creates one item per type entry, with two field names built from the grid's prefix.
		// Number originalval in the other grid gives o_bef_originalval and o_aft_originalval.
		List<ChangeTypeItem> result = new ArrayList<>(); 
		
		if(changeType == null) {
			return result;
		}
		
		DynamicObjectCollection changeItemDys = changeType.getDynamicObjectCollection("changetypeentry");
		String prefixStr = entiryName.equals(KEY_MAIN_CHANGEBILL_ENTITY)?PREFIX_KEY_MAIN:PREFIX_KEY_OTHER;
		for(DynamicObject itemDy : changeItemDys) {
			List<String> fields = new ArrayList<>();
			DynamicObject baseItemDy = itemDy.getDynamicObject("changeitem");
			String number = baseItemDy.getString("number");
			String before = addPerfixKey(prefixStr,PREFIX_KEY_BEFORE,number);
			String after = addPerfixKey(prefixStr,PREFIX_KEY_AFTER,number);
			fields.add(before);
			fields.add(after);
			ChangeTypeItem curItem = convert2ChangeTypeItem(baseItemDy,fields);
			result.add(curItem);
		}
		return result;
	}
	
	/**
	 * 将DynamicObject转换为ChangeTypeItem对象
	 * @param baseItemDy
	 * @param fields
	 * @return
	 */
	private ChangeTypeItem convert2ChangeTypeItem(DynamicObject baseItemDy,List<String> fields) {
		// itemKey is the item number, which also forms the grid field names; formMeta is its
		// topic.
		ChangeTypeItem changeItem = new ChangeTypeItem();
		changeItem.itemKey = baseItemDy.getString("number");
		changeItem.itemName = baseItemDy.getString("name");
		changeItem.mapFields = fields;
		changeItem.formMeta = baseItemDy.getString("topic");
		return changeItem;
	}
	
	/**
	 * 根据给出的列表展现变更项数据
	 * @param entityName
	 */
	private void reDrawGrid(String entityName,List<ChangeTypeItem> changeTypeItems) {
		// Clears the grid's rows, relabels the before and after columns of each item with the
		// localized prefix plus the item name, and makes those columns visible. Items listed in
		// SHOW_IS_ADJUSTDEPRE also show the future-apply and business-date columns. Columns are
		// only shown here, so hiding previously shown ones is left to initFiledStatus.
		List<String> showFields = new ArrayList<>();
		IDataModel model = this.getModel();
		//清空原有分录
		model.deleteEntryData(entityName);
		
		EntryGrid grid = this.getControl(entityName);
		for(ChangeTypeItem item : changeTypeItems) {
			if(item.formMeta.equals("fa_card_real") && entityName.equals(KEY_OTHER_CHANGEBILL_ENTITY)){
				continue;
			}
			if(Arrays.asList(SHOW_IS_ADJUSTDEPRE).contains(item.itemKey)){
				if(KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)){
					showFields.add(KEY_MAIN_IS_ADJUSTDEPRE);
					showFields.add(KEY_MAIN_BIZDATE);
				}else if(KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName)){
					showFields.add(KEY_OTHER_IS_ADJUSTDEPRE);
					showFields.add(KEY_OTHER_BIZDATE);
				}else {
					log.info("");
				}

			}
			String beforeName = String.format("%s%s", ResManager.loadKDString("变更前", "FaChangeBillChangeTypeEditPlugin_17", "fi-fa-formplugin"),item.itemName);
			String afterName = String.format("%s%s", ResManager.loadKDString("变更后", "FaChangeBillChangeTypeEditPlugin_18", "fi-fa-formplugin"),item.itemName);
			grid.setColumnProperty(item.mapFields.get(0),"header",new LocaleString(beforeName));
			grid.setColumnProperty(item.mapFields.get(1), "header",new LocaleString(afterName));
			showFields.addAll(item.mapFields);
			
		}
		setfieldVisible(entityName,true,showFields,this.getView());
	}
	
	/**
	 * 设置分录中某个字段的可见性，通过调用页面控件方法实现
	 * @param entityName 分录名
	 * @param vi 可见性
	 * @param key 字段名
	 * @param view 当前视图
	 */
	public static void setfieldVisible(String entityName,Boolean vi,final String key,final IFormView view) {
		// Wraps one key in a list for the list overload.
		List<String> keyList = new ArrayList<>();
		keyList.add(key);
		setfieldVisible(entityName,vi,keyList,view);
	}
	
	/**
	 * 设置分录中多个字段的可见性，通过调用页面控件方法实现
	 * @param entityName 分录名
	 * @param vi 可见性
	 * @param keys 字段名列表
	 * @param view 当前视图
	 */
	public static void setfieldVisible(String entityName,Boolean vi,List<String> keys,final IFormView view) {
		// Builds the argument of the client-side visible method: a map whose "v" entry lists {k:
		// key, vi: flag} pairs and whose "o" entry is "126", sent as a one-element array.
		List<Map<String,Object>> allfieldMap = new ArrayList<>(keys.size());
		for(String key : keys) {
			Map<String,Object> fieldMap = new HashMap<>();
			fieldMap.put("k", key);
			fieldMap.put("vi", vi);
			allfieldMap.add(fieldMap);
		}
		Map<String,Object> fieldMaps = new HashMap<>();
		fieldMaps.put("v", allfieldMap);
		fieldMaps.put("o", "126");
		
		Object[] fieldArr = new Object[]{fieldMaps};
		final IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
	    clientViewProxy.invokeControlMethod(entityName, "visible", new Object[] { fieldArr });
	}
	
	/**
	 * 获取分录中的动态属性名称集合
	 * @param entityName
	 * @return
	 */
	List<String> getDynamicFields(String entityName){
		// Returns every property of the grid's row type whose name contains "_bef_" or "_aft_",
		// plus the four future-apply and business-date names. m_bef_originalval is included;
		// m_realcard is not.
		List<String> result = new ArrayList<>();
		DynamicObjectType dyTypes = getModel().getDataEntity().getDynamicObjectCollection(entityName).getDynamicObjectType();
		Set<String> keyNameSet = new HashSet<>(4);
		keyNameSet.add("m_isadjustdepre");
		keyNameSet.add("o_isadjustdepre");
		keyNameSet.add("m_bizdate");
		keyNameSet.add("o_bizdate");
		for(IDataEntityProperty property : dyTypes.getProperties()) {
			String name = property.getName();
			String befPrefixStr = String.format("_%s_",PREFIX_KEY_BEFORE);
			String aftPrefixStr = String.format("_%s_",PREFIX_KEY_AFTER);
			if(name.indexOf(befPrefixStr)>=0 || name.indexOf(aftPrefixStr)>=0||keyNameSet.contains(name)) {
				result.add(name);
			}
		}
		return result;
	}
	
	/**
	 * 设置所有的变更字段分录表明细
	 */
	private void setAllChangeFieldDetail() {
		// Order matters here. fieldentry is rebuilt first, because setRealCardDetailByEntry reads
		// its card/book pairs and the flag and date that setChangeFieldDetailByEntry caches per
		// fin card.
		IDataModel model = this.getModel();
		// Both entries are emptied first, so the details reflect only the current grids.
		model.deleteEntryData("fieldentry");
		model.deleteEntryData("realentry");
		setChangeFieldDetail(KEY_MAIN_CHANGEBILL_ENTITY);
		setChangeFieldDetail(KEY_OTHER_CHANGEBILL_ENTITY);
		setRealCardDetailByEntry();
	}
	
	/**
	 * 根据变更单设置变更分录字段变更表明细表
	 */
	private void setChangeFieldDetail(String entityName) {
		// An empty grid adds no detail rows.
		IDataModel model = this.getModel();
		int rowCount = model.getEntryRowCount(entityName);
		if(rowCount == 0 ) {
			return;
		}
		setChangeFieldDetailByEntry(entityName);
	}
	
	/**
	 * Writes one fieldentry row per grid row and changed item. Each row holds the card, fin card,
	 * currencies, book, "topic.item" name, before and after values, reason, the future-apply flag
	 * as "1"/"0", and the business date as yyyy-MM-dd. Rows without a card are skipped, and so is
	 * any row whose fin card belongs to a book not cached for this grid. Unchanged items produce
	 * no row.
	 */
	private void setChangeFieldDetailByEntry(String entityName) {
		IDataModel model = this.getModel();
		
		String cardKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_REALCARD:KEY_OTHER_REALCARD;
		String finKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_FINCARD:KEY_OTHER_FINCARD;
		String reasonKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_REASON:KEY_OTHER_REASON;
		String depreuseKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_DEPREUSE:KEY_OTHER_DEPREUSE;
		
		List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
		List<AssetBook> curAssetBook = getAssetBookByEntity(entityName);
		// Books are keyed by asset book id to match the fin card's assetbook.
		Map<Long, AssetBook> assetBookMap = new HashMap<>(curAssetBook.size());
		for(AssetBook assetBook : curAssetBook) {
			assetBookMap.put(Long.parseLong(assetBook.assetBookId), assetBook);
		}
		
		model.beginInit();
		
		for(DynamicObject dy : model.getEntryEntity(entityName)){
			
			if(dy.getDynamicObject(cardKey) == null){
				continue;
			}
			
			Long realCardId = dy.getDynamicObject(cardKey).getLong("id");
			Object assetnumber = dy.getDynamicObject(cardKey).get("number");
			Long baseCurrencyId = 0l;
			Long finCardId = 0l;
			Long currencyId=0l;
			Long depreuseId = dy.getDynamicObject(depreuseKey)==null?0l:dy.getDynamicObject(depreuseKey).getLong("id");
			
			boolean isAdjustDepre = false;
			String bizdate = "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			if(KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)){
				isAdjustDepre = dy.getBoolean(KEY_MAIN_IS_ADJUSTDEPRE);
				Date date = dy.getDate(KEY_MAIN_BIZDATE);
				bizdate = date==null?"":sdf.format(date);
			}else if(KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName)){
				isAdjustDepre = dy.getBoolean(KEY_OTHER_IS_ADJUSTDEPRE);
				Date date = dy.getDate(KEY_OTHER_BIZDATE);
				bizdate = date==null?"":sdf.format(date);
			}else {
				log.info("无匹配值： entityName ： "+entityName);
			}
			DynamicObject finDy = dy.getDynamicObject(finKey);
			if(finDy!=null) {
				Long assetbookId = finDy.getDynamicObject("assetbook").getLong("id");
				if(!assetBookMap.containsKey(assetbookId)) {
					continue;
				}
				baseCurrencyId = Long.parseLong(assetBookMap.get(assetbookId).basecurrent);
				finCardId = finDy.getLong("id");
				currencyId = finDy.getDynamicObject("currency").getLong("id");
				// The flag and date are cached per fin card id for setRealCardDetailByEntry and
				// for later row insertion.
				getPageCache().put(String.valueOf(finCardId), isAdjustDepre?"1":"0");
				getPageCache().put(finCardId + "_date", bizdate);
			}
			
			String reason = dy.getString(reasonKey);
			
			for (ChangeTypeItem changeTypeItem : changeTypeItems) {
				
				if(changeTypeItem.formMeta.equals("fa_card_real") && entityName.equals(KEY_OTHER_CHANGEBILL_ENTITY)){
					continue;
				}
				String befProperty = changeTypeItem.mapFields.get(0);
				Object beforeValue = getValueFromDy(dy, befProperty);
				String aftProperty = changeTypeItem.mapFields.get(1);
				Object afterValue = getValueFromDy(dy, aftProperty);
				// Amounts are stored as plain strings, so 1E+3 becomes "1000". The after value is
				// then a String, and checkChangeStatus compares the texts: before 100.00 and after
				// "100.00" are equal and produce no row.
				if(afterValue instanceof BigDecimal){
					afterValue = ((BigDecimal)afterValue).toPlainString();
				}
				
				Boolean changeStatus = checkChangeStatus(beforeValue,afterValue);
				if(!changeStatus){
					continue;
				}
				
				// createNewEntryRow appends, so detail rows follow grid order and then item order.
				int rowIndex = model.createNewEntryRow("fieldentry");
				
				model.setValue("realcard1",realCardId , rowIndex);
				model.setValue("assetnumber",assetnumber , rowIndex);
				model.setValue("fincard1", finCardId, rowIndex);
				model.setValue("currency1", currencyId, rowIndex);
				model.setValue("basecurrency1", baseCurrencyId, rowIndex);
				model.setValue("depreuse1", depreuseId, rowIndex);
				
				String fieldStr = String.format("%s.%s", changeTypeItem.formMeta,changeTypeItem.itemKey);
				model.setValue("field", fieldStr, rowIndex);
				model.setValue("beforevalue", beforeValue, rowIndex);
				model.setValue("aftervalue",afterValue, rowIndex);
				model.setValue("reason", reason, rowIndex);
				model.setValue("isadjustdepre1", isAdjustDepre?"1":"0", rowIndex);
				model.setValue("bizdate1", StringUtils.isEmpty(bizdate)?"":bizdate, rowIndex);
			}
		}
		
		model.endInit();
		getView().updateView("fieldentry");
	}
	
	/**
	 * 设置明细表中实体相关信息
	 */
	private void setRealCardDetailByEntry() {
		// Rebuilds realentry and its finentry children. When no fin card is found for the grid
		// cards, each main-grid card gets a realentry row only. Otherwise each card number gets
		// one realentry row, plus one child row per fin card whose depreuse appears in fieldentry
		// for that card, with the cached flag ("1" means true) and date.
		IDataModel model = this.getModel();
		//记录number与ID的对应关系
		Map<String, Long> number2RealIdMap = new HashMap<>();
		// number2RealIdMap is filled as a side effect of the fin-card query below.
		Long orgId = (Long) model.getValue("org_id");

		Map<String,List<DynamicObject>> changeCardMap = getAllReal2FinMap(orgId, number2RealIdMap);
		
		model.beginInit();
		
		if(changeCardMap.size() == 0 ) {
			Set<Object> realCardIds = getReadCardIDByEntity(KEY_MAIN_CHANGEBILL_ENTITY,null);
			// 根据变更实物信息分录进行加载数据
			for(Object realCardId : realCardIds) {
				int rRowIndex = model.createNewEntryRow("realentry");
                this.getModel().setEntryCurrentRowIndex("realentry", rRowIndex);
                model.setValue("realcard", realCardId, rRowIndex);
            }
        } else {
			// Collects the book ids used per card in fieldentry; every fieldentry row must have
			// realcard1 and depreuse1.
			Map<Long,Set<Long>> realCardAndDepre = new HashMap<>();
			DynamicObjectCollection fields = model.getEntryEntity("fieldentry");
			for (DynamicObject field : fields) {
				long realCardId = field.getDynamicObject("realcard1").getLong("id");
				long depreuseId = field.getDynamicObject("depreuse1").getLong("id");
				if (realCardAndDepre.containsKey(realCardId)) {
					Set<Long> depreuseSet = realCardAndDepre.get(realCardId);
					depreuseSet.add(depreuseId);
					realCardAndDepre.put(realCardId,depreuseSet);
				} else {
					Set<Long> depreuseSet = new HashSet<>();
					depreuseSet.add(depreuseId);
					realCardAndDepre.put(realCardId,depreuseSet);
				}
			}

			for(Map.Entry<String, List<DynamicObject>> realMap : changeCardMap.entrySet()) {
				String number = realMap.getKey();
				int rRowIndex = model.createNewEntryRow("realentry");
				this.getModel().setEntryCurrentRowIndex("realentry", rRowIndex);
				model.setValue("realcard", number2RealIdMap.get(number), rRowIndex);

				for(DynamicObject finDy : realMap.getValue()) {
					Long deperuseId = finDy.getDynamicObject("depreuse").getLong("id");
					Long realCardId = number2RealIdMap.get(number);
					Set<Long> depreuseSet = realCardAndDepre.get(realCardId);
					if (depreuseSet == null || !depreuseSet.contains(deperuseId)) {
						//没有关联该实物卡片的其他账簿
						continue;
					}
					// The currency written to the child row is the base currency of the fin card's
					// asset book.
					Long currencyId = finDy.getDynamicObject("assetbook").getDynamicObject("basecurrency").getLong("id");
					String iAdjust = getPageCache().get(String.valueOf(finDy.getLong("id")));
					boolean isAdjustDepre = "1".equals(iAdjust);
					String date = getPageCache().get(finDy.getLong("id") + "_date");

					int fRowIndex = model.createNewEntryRow("finentry");
					model.setValue("fincard", finDy.getPkValue(), fRowIndex, rRowIndex);
					model.setValue("currency", currencyId, fRowIndex, rRowIndex);
					model.setValue("depreuse", deperuseId, fRowIndex, rRowIndex);
					model.setValue("isadjustdepre", isAdjustDepre, fRowIndex, rRowIndex);
					// The date is written only when it is cached.
					if (date != null) {
						model.setValue("bizdate",date,fRowIndex,rRowIndex);
					}
				}
			}
        }
		
		model.endInit();
		//刷新分录
		getView().updateView("realentry");
		//刷新实物卡片对应的账簿和其他信息
		getView().updateView("finentry");
	}
	
	/**
	 * Groups the fin cards of both grids' cards by card number, so two books of one card give one
	 * list of two.
	 */
	Map<String,List<DynamicObject>> getAllReal2FinMap(Long orgId, Map<String, Long> number2RealIdMap){
		//number 与 财务卡片集合的关系
		Map<String, List<DynamicObject>> result = new HashMap<>();
		//所有关联的财务卡片实体
		Map<String,DynamicObject> finMap = getFinCardByReal(orgId,number2RealIdMap);
		//根据实物卡片进行分组
		for(Map.Entry<String, DynamicObject> entry : finMap.entrySet()){
			DynamicObject fin = entry.getValue();
			String number = fin.getString("number");
			List<DynamicObject> finList = result.get(number);
			if(finList==null){
				finList = new ArrayList<>(3);
				result.put(number, finList);
			}
			
			finList.add(entry.getValue());
		}
		
		return result;
	}
	
	
	/**
	 * 获取不带前缀的属性名称，如前缀为"m_bef_"，则“m_bef_assetname”返回为“assetname”
	 * @param entityName 分录名，主账簿前缀为“m”，其他账簿为“o”
	 * @param fieldName 字段名
	 * @param isbefore 是前置字段还是后置字段
	 * @return
	 */
	String getPropertyName(String entityName,String fieldName,Boolean isbefore) {
		// Strips the "m_bef_"-style prefix chosen by grid and side. The other grid, after side and
		// o_aft_depremethod give depremethod; a name without the prefix comes back unchanged.
		String result = fieldName;
		String prefixStr = entityName.equals(KEY_MAIN_CHANGEBILL_ENTITY)?PREFIX_KEY_MAIN:PREFIX_KEY_OTHER;
		String beffixStr = isbefore?PREFIX_KEY_BEFORE:PREFIX_KEY_AFTER;
		String fixStr = String.format("%s_%s_", prefixStr,beffixStr);
		int pos = fieldName.indexOf(fixStr);
		if(pos > -1) {
			result = fieldName.substring(fixStr.length());
		}
		return result;
	}
	
	/**
	 * Decides whether a before and an after value differ. For an Integer or Long before value, an
	 * after of 0 or an equal value means unchanged: (5, 0) and (5, 5) are false, (5, 7) is true.
	 * Two BigDecimals are compared with compareTo, so 1.0 and 1.00 are unchanged. Anything else is
	 * compared as strings, and a null or empty after value means unchanged.
	 */
	Boolean checkChangeStatus(Object befValue, Object aftValue){
		Boolean result = true;
		
		if(befValue instanceof Integer || befValue instanceof Long) {
			Long bef = ((Number)befValue).longValue();
			Long aft = ((Number)aftValue).longValue();
			if(aft.equals(0l) || bef.equals(aft)) {
				result = false;
			}
		}else if(befValue instanceof BigDecimal
				&& aftValue instanceof BigDecimal){
			BigDecimal bef = new BigDecimal(befValue.toString());
			BigDecimal aft = new BigDecimal(aftValue.toString());
			if(bef.compareTo(aft)==0) {
				result = false;
			}
		}else {
			String bef = befValue.toString();
			String aft = aftValue != null ? aftValue.toString() : null;
			if (null == aft) {
				result = false;
			} else if(bef.equals(aft) || aft.isEmpty()){
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * 获取dy中name对应属性的属性类型
	 * 
	 * @param dy
	 * @param propertyName
	 * @return
	 */
	private IDataEntityProperty getPropertyType(DynamicObject dy, String propertyName) {
		// Searches the object's properties by name and returns null when none matches.
		DataEntityPropertyCollection propertys = dy.getDataEntityType().getProperties();
		for (IDataEntityProperty property : propertys) {
			String name = property.getName();
			if (name.equals(propertyName)) {
				return property;
			}
		}
		return null;
	}

	/**
	 * 获取Dy中name对应属性的值：基础资料类返回主键，布尔、日期转为字符串
	 * @param dy
	 * @param propertyName
	 * @return
	 */
	private Object getValueFromDy(DynamicObject dy,String propertyName){
		// Normalizes a property for comparison and storage. Base-data, org, user and assistant
		// fields give the referenced id as a Long (0 when empty); booleans give "1"/"0"; longs and
		// ints stay as they are; amounts and decimals give BigDecimal; dates give yyyy-MM-dd or
		// "". Anything else gives its string. A null object or an absent property gives "".
		Object value ="";
		if(dy!=null) {
			DataEntityPropertyCollection propertys = dy.getDataEntityType().getProperties();
			for(IDataEntityProperty property : propertys) {
				String name = property.getName();
				if(name.equals(propertyName)) {
					if(property instanceof BasedataProp
							|| property instanceof OrgProp
							|| property instanceof UserProp
							|| property instanceof AssistantProp) {
						if (dy.getDynamicObject(name) != null) {
							value = Long.parseLong(dy.getDynamicObject(name).getPkValue().toString());
						}else{
							value = 0l;
						}
					}else if(property instanceof BooleanProp){
						Boolean curValue = dy.getBoolean(name);
						value = curValue?"1":"0";
					}else if(property instanceof LongProp) {
						value = dy.getLong(propertyName);
					}else if(property instanceof IntegerProp) {
						value = dy.getInt(propertyName);
					}else if(property instanceof AmountProp
							|| property instanceof DecimalProp) {
						value = dy.getBigDecimal(propertyName);
					}else if (property instanceof DateProp){
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						Date date = dy.getDate(propertyName);
						if(date==null){
							value = "";
						}else{
							value = sdf.format(date);
						}
					}else{
						value = dy.getString(propertyName);
					}
					break;
				}
			}
		}
		return value;
	}

	/**
	 * 查询实物卡片
	 * @param realCardPKSet
	 * @return
	 */
	public Map<String, DynamicObject> queryRealCards(List<Long> realCardPKSet){
		// Loads full fa_card_real entities for the ids in batches of BATCH_SELECT_NUM and keys
		// them by pk string.
		QFilter[] filters = new QFilter[]{new QFilter("id", "in", realCardPKSet)};
		Set<String> realFieldSet = new HashSet<>();
		realFieldSet.addAll(Arrays.asList(REALFIELDARR));
		Map<String,Set<String>> changeItems = getAllChangeTypeItems();
		if(changeItems!=null && changeItems.get("fa_card_real")!=null) {
			realFieldSet.addAll(changeItems.get("fa_card_real"));
		}
		String.join(",", realFieldSet);
		
		Set<Long> realCardPKTemp = new HashSet<>();
		int i = 0;
		Map<String, DynamicObject> realCardMap = new HashMap<>();
		for (Long realCardPK : realCardPKSet) {
			if (i == BATCH_SELECT_NUM) {
				
				DynamicObject[] realCards = BusinessDataServiceHelper.load(
						realCardPKTemp.toArray(),
						EntityMetadataCache.getDataEntityType("fa_card_real"));
				for(DynamicObject realCard : realCards) {
					String realCardId = realCard.getPkValue().toString();
					realCardMap.put(realCardId, realCard);
				}
				realCardPKTemp = new HashSet<Long>();
				realCardPKTemp.add(realCardPK);
				i = 1;
			} else {
				realCardPKTemp.add(realCardPK);
				i++;
			}
		}
		if (realCardPKTemp.size() > 0) {
			DynamicObject[] realCards = BusinessDataServiceHelper.load(
					realCardPKTemp.toArray(),
					EntityMetadataCache.getDataEntityType("fa_card_real"));
			for(DynamicObject realCard : realCards) {
				String realCardId = realCard.getPkValue().toString();
				realCardMap.put(realCardId, realCard);
			}
		}
		
		return realCardMap;
	}
	
	/**
	 * 查询实物卡片作为分录基础资料字段的数据
	 * @param realCardPKSet
	 * @return
	 */
	public Map<String, DynamicObject> queryRefRealBaseCards(List<Long> realCardPKSet){
		// Loads the cards with the complex type of the m_realcard base-data property, which is the
		// shape the grid's card fields take. They are keyed by id string, batched as in
		// queryRealCards.
		Set<Long> realCardPKTemp = new HashSet<>();
		int i = 0;
		Map<String, DynamicObject> refRealBaseCardsMap = new HashMap<>();
		BasedataProp realBaseProp = (BasedataProp)this.getModel().getProperty(KEY_MAIN_REALCARD);
		DynamicObjectType realBaseDt = realBaseProp.getComplexType(realBaseProp.getBaseEntityId());
		for (Long realCardPK : realCardPKSet) {
			if (i == BATCH_SELECT_NUM) {
				
				DynamicObject[] refRealBaseCards = BusinessDataServiceHelper.load(
						realCardPKTemp.toArray(),
						realBaseDt);
				for(DynamicObject dobj : refRealBaseCards) {
					refRealBaseCardsMap.put(dobj.getString("id"), dobj);
				}
				realCardPKTemp = new HashSet<Long>();
				realCardPKTemp.add(realCardPK);
				i = 1;
			} else {
				realCardPKTemp.add(realCardPK);
				i++;
			}
		}
		if (realCardPKTemp.size() > 0) {
			DynamicObject[] refRealBaseCards = BusinessDataServiceHelper.load(
					realCardPKTemp.toArray(),
					realBaseDt);
			for(DynamicObject dobj : refRealBaseCards) {
				refRealBaseCardsMap.put(dobj.getString("id"), dobj);
			}
		}
		
		return refRealBaseCardsMap;
	}
	/**
	 * 查询财务卡片作为分录基础资料字段的数据
	 * @param finCardsMap
	 * @return
	 */
	public Map<String, DynamicObject> queryRefFinBaseCards(Map<String, DynamicObject> finCardsMap){
		// Loads the fin cards of finCardsMap in the shape of the m_fincard field, keyed
		// "number_depreusePk" so the keys match finCardsMap.
		Set<Long> finCardPKTemp = new HashSet<>();
		int i = 0;
		Map<String, DynamicObject> refFinBaseCardsMap = new HashMap<>();
		BasedataProp finBaseProp = (BasedataProp)this.getModel().getProperty(KEY_MAIN_FINCARD);
		DynamicObjectType finBaseDt = finBaseProp.getComplexType(finBaseProp.getBaseEntityId());
		for (Map.Entry<String, DynamicObject> finCard : finCardsMap.entrySet()) {
			if (i == BATCH_SELECT_NUM) {
				
				DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(
						finCardPKTemp.toArray(),
						finBaseDt);
				for(DynamicObject dobj : refFinBaseCards) {
					String realCardNumber = dobj.getString("number");
					String depreuseStr = dobj.getDynamicObject("depreuse").getPkValue().toString();
					String keyStr = String.format("%s_%s", realCardNumber,depreuseStr);
					refFinBaseCardsMap.put(keyStr, dobj);
				}
				finCardPKTemp = new HashSet<Long>();
				finCardPKTemp.add(finCard.getValue().getLong("id"));
				i = 1;
			} else {
				finCardPKTemp.add(finCard.getValue().getLong("id"));
				i++;
			}
		}
		if (finCardPKTemp.size() > 0) {
			DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(
					finCardPKTemp.toArray(),
					finBaseDt);
			for(DynamicObject dobj : refFinBaseCards) {
				String realCardNumber = dobj.getString("number");
				String depreuseStr = dobj.getDynamicObject("depreuse").getPkValue().toString();
				String keyStr = String.format("%s_%s", realCardNumber,depreuseStr);
				refFinBaseCardsMap.put(keyStr, dobj);
			}
		}
		
		return refFinBaseCardsMap;
	}
	/**
	 * 根据实物卡片取财务卡片信息
	 * @param orgId 财务组织Id
	 * @param realCards 实物卡列表
	 * @param number2RealIdMap 记录number与实物卡片的对应关系
	 * @return
	 */
	Map<String, DynamicObject> getFinCardByReal(Long orgId,Set<Object> realCards,Map<String, Long> number2RealIdMap){
		
		// Queries fin cards through FaUtils.queryFinCardList with the fin-card change item fields
		// and keys them "number_depreusePk"; a later card with the same key replaces an earlier
		// one.
		Set<String> fieldSet = new HashSet<>();
		Map<String,Set<String>> changeItems = getAllChangeTypeItems();
		if(changeItems!=null && changeItems.get("fa_card_fin")!=null) {
			fieldSet.addAll(changeItems.get("fa_card_fin"));
		}
		List<DynamicObject> finCardLst = FaUtils.queryFinCardList(realCards, fieldSet, number2RealIdMap, orgId);
		Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());
		for(DynamicObject finCard : finCardLst) {
			String readCardNumber = finCard.getString("number");
			String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
			String keyStr = String.format("%s_%s", readCardNumber,depreuseStr);
			finCardMap.put(keyStr, finCard);
		}
		
		return finCardMap;
	}

	/**
	 * 查询出给定实物卡片的财务卡片
	 * @param realCardIDs
	 * @param realCardsMap
	 * @param cardAndDepeuses
	 * @return
	 */
	Map<String, DynamicObject> getFinCardByReal_optimize(List<Long> realCardIDs,
			Map<String, DynamicObject> realCardsMap, List<Object> cardAndDepeuses){

		// First collects the fin cards accepted for their book's current period. Then, for each
		// cached book, card numbers that still have no "number_depreuse" entry are looked up by
		// SQL on t_fa_card_fin by number, the book's depreuse and org, and fendperiodid
		// 99999999999. The ids found are loaded with FIELD_ARR plus the change item fields.
		// Example: for cards N1 and N2 and book depreuse 3, if the first pass finds only N1_3, the
		// SQL asks for N2.
		Set<String> fieldSet = new HashSet<>();
		Map<String,Set<String>> changeItems = getAllChangeTypeItems();
		if(changeItems!=null && changeItems.get("fa_card_fin")!=null) {
			fieldSet.addAll(changeItems.get("fa_card_fin"));
		}



		List<AssetBook> allAssetBooks = getAssetBookFromCache();
		List<DynamicObject> finCardLst = queryFinCardList_optimize(realCardIDs, fieldSet, allAssetBooks);
		Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());
		for(DynamicObject finCard : finCardLst) {
			String number = finCard.getString("number");
			String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
			String keyStr = String.format("%s_%s", number,depreuseStr);
			finCardMap.put(keyStr, finCard);
		}

		//查出的财务卡片的key集合, 对比后获取给定实物卡片未查出的财务卡片的实物卡片id集合
		Set<String> finCardMapKeys = finCardMap.keySet();
		for (AssetBook book : allAssetBooks) {

			Map<String, String> number2RealIdMap = new HashMap<>();
			for (Long realCardID : realCardIDs) {
				// Every id must be present in realCardsMap, because the card's number is read
				// directly.
				DynamicObject realDy = realCardsMap.get(realCardID + "");
				if (!finCardMapKeys.contains(realDy.getString("number") + "_" + book.depreuse)) {
					number2RealIdMap.put(realDy.getString("number"), realCardID + "");
				}
			}

			// 该账簿下所有卡片均已查到财务卡片
			if (number2RealIdMap.size() == 0) continue;

			// 查询给定实物卡片中不存在的财务卡片
			Set<String> fieldSet2 = new HashSet<>();
			fieldSet2.addAll(Arrays.asList(FIELD_ARR));
			if (fieldSet != null) {
				fieldSet2.addAll(fieldSet);
			}

			String selector = String.join(",", fieldSet2);

			SqlBuilder queryNewFinIdSql = new SqlBuilder();// 查询最新财务卡片id
			queryNewFinIdSql.append("SELECT fid ");
			queryNewFinIdSql.append("FROM t_fa_card_fin WHERE ");
			queryNewFinIdSql.appendIn("fnumber",number2RealIdMap.keySet().toArray());
			queryNewFinIdSql.append("and fdepreuseid = ?", Long.valueOf(book.depreuse));
			queryNewFinIdSql.append("and forg = ?", Long.valueOf(book.orgId));
			queryNewFinIdSql.append("and fendperiodid = ?", 99999999999L);
			List<Long> newFinIds = new ArrayList<>(number2RealIdMap.size());
			try (
					DataSet dsFins = DB.queryDataSet("getFinCardByReal_queryNewFinIdSql",
							new DBRoute("fa"), queryNewFinIdSql);
			) {
				for (Row fin : dsFins) {
					Long finId = fin.getLong("fid");
					newFinIds.add(finId);
				}
			}

			QFilter[] filters = new QFilter[]{new QFilter("id", "in", newFinIds)};

			DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin",
					selector, filters,null );

			for(DynamicObject finCard : finCards) {
				String number = finCard.getString("number");
				String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
				String keyStr = String.format("%s_%s", number,depreuseStr);
				finCardMap.put(keyStr, finCard);
			}
		}
		return finCardMap;
	}
	
	
	/**
	 * 根据实物卡片取财务卡片信息，为各个账簿每个卡片生成一个key
	 * @param orgId 财务组织Id
	 * @param number2RealIdMap 记录number与实物卡片的对应关系
	 * @return
	 */
	Map<String, DynamicObject> getFinCardByReal(Long orgId,Map<String, Long> number2RealIdMap){
		// Gathers the card ids of both grids, filling number2RealIdMap along the way, and
		// delegates to the three-argument overload.
		Map<String, DynamicObject> result = new HashMap<>();
		
		Set<Object> realCardIds = new HashSet<>();
		Set<Object> mRealCardIds = getReadCardIDByEntity(KEY_MAIN_CHANGEBILL_ENTITY,number2RealIdMap);
		Set<Object> oRealCardIds = getReadCardIDByEntity(KEY_OTHER_CHANGEBILL_ENTITY,number2RealIdMap);
		realCardIds.addAll(mRealCardIds);
		realCardIds.addAll(oRealCardIds);
		
		result = getFinCardByReal(orgId,realCardIds,number2RealIdMap);
		return result;
	}
	
	/**
	 * 生成增加前缀后的属性名称
	 * @param perfix
	 * @param key
	 * @param pos
	 * @return
	 */
	String addPerfixKey(String perfix,String key, String pos) {
		// Joins the three parts with underscores: ("m", "bef", "usestatus") gives m_bef_usestatus.
		return String.format("%s_%s_%s", perfix,key,pos);
	}
	
	
	/**
	 * 获取账簿的实物卡片Id集合
	 * @param entityName
	 * @return
	 */
	Set<Object> getReadCardIDByEntity(String entityName,Map<String, Long> number2RealIdMap){
		// Collects the pks of a grid's filled card cells and, when a map is given, records each
		// card's number and id in it.
		IDataModel model = this.getModel();
		Set<Object> realCardIds = new HashSet<>();
		String cardKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName)?KEY_MAIN_REALCARD:KEY_OTHER_REALCARD;
		int rowcount = model.getEntryRowCount(entityName);
		for(int i=0;i<rowcount;i++) {
			DynamicObject realCard = (DynamicObject)model.getValue(cardKey,i);
			if(realCard!=null) {
				realCardIds.add(realCard.getPkValue());
				if(number2RealIdMap!=null) {
					number2RealIdMap.put(realCard.getString("number"), realCard.getLong("id"));
				}
			}
		}
		return realCardIds;
	}

	/**
	 * 判断变更项中是否包含实物卡片的使用状态变更项
	 * @return
	 */
	private boolean isUseStatusChange() {
		// Returns true when the selection includes the item with topic fa_card_real and number
		// usestatus; insertSelectRowByReal then turns future-apply on for new rows.
		IDataModel model = this.getModel();
		MulBasedataDynamicObjectCollection changeItems = (MulBasedataDynamicObjectCollection) model.getValue("changeitem");
		if (changeItems == null || changeItems.isEmpty()) {
			log.info("判断是否使用状态变更 -> 变更项为空，返回默认值false");
			return false;
		}

		for (DynamicObject row: changeItems) {
			DynamicObject item = row.getDynamicObject("fbasedataid");
			String topic = item.getString("topic");
			String number = item.getString("number");
			if ("fa_card_real".equals(topic) && "usestatus".equals(number)) {
				return true;
			}
		}

		log.info("判断是否使用状态变更 -> 不包含使用状态变更，返回默认值false");
		return false;
	}

	/**
	 * 获取是否未来适用的默认值：变更项均允许修改未来适用时取字段默认值，否则为false
	 * @param isAdjustDepreKey 未来适用字段名称
	 * @return 是否使用未来适用
	 */
	private boolean getAdjustDepreDefaultValue(String isAdjustDepreKey) {
		// Builds a Fa.dot key from each selected item's topic and number. When every key is in
		// FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE, the field's metadata default is returned.
		// Otherwise, or when nothing is selected or the field is not found, it returns false.
		// Example: items A and B with only A listed give false.
		MulBasedataDynamicObjectCollection changeItems = (MulBasedataDynamicObjectCollection) getModel().getValue("changeitem");
		if (changeItems == null || changeItems.isEmpty()) {
			log.info("获取未来适用默认值 -> 冗余的变更项为空，返回默认值false");
			return false;
		}

		List<String> changeItemNumber = new ArrayList<>(changeItems.size());
		for (DynamicObject row: changeItems) {
			DynamicObject item = row.getDynamicObject("fbasedataid");
			String topic = item.getString("topic");
			String number = item.getString("number");
			changeItemNumber.add(Fa.dot(topic, number));
		}

		// 判断是否可以修改是否未来适用属性：必须是冗余的变更项集合都是可变更未来适用的变更项的子集，才可以修改是否未来适用
		boolean enableModify = FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.containsAll(changeItemNumber);
		if (!enableModify) {
			log.info(String.format("获取未来适用默认值 -> 拿到的可变更项（%s）不允许修改“未来适用”，返回默认值：false", changeItemNumber));
			return false;
		}

		BooleanProp isAdjustDepreProp = (BooleanProp) getModel().getDataEntityType().getAllFields().get(isAdjustDepreKey);
		if (isAdjustDepreProp == null) {
			log.error(String.format("获取未来适用默认值 -> 变更单元数据实体中，未获取到字段：%s，返回默认值：false", isAdjustDepreKey));
			return false;
		}
		return (boolean) isAdjustDepreProp.getDefValue();
	}


	/**
	 * Loads fin cards whose realcard is in the list, in batches of BATCH_SELECT_NUM, selecting
	 * FIELD_ARR plus the given fields. It keeps those that FaUtils.filterFinCards accepts for the
	 * current period of the fin card's book. The book map is keyed by asset book id string to
	 * match assetbook_id.
	 */
	public static List<DynamicObject> queryFinCardList_optimize(List<Long> realCardPKSet, Set<String> curstoms, List<AssetBook> allAssetBooks) {
		Set<String> fieldSet = new HashSet<>();
		fieldSet.addAll(Arrays.asList(FaChangeBillChangeTypeEditPlugin.FIELD_ARR));
		if (curstoms != null) {
			fieldSet.addAll(curstoms);
		}

		// 账簿map
		Map<String, AssetBook> bookMap = new HashMap<>(2);
		for (AssetBook assetBook : allAssetBooks) {
			bookMap.put(assetBook.assetBookId + "", assetBook);
		}

		String selector = String.join(",", fieldSet);
		List<DynamicObject> reFinCards = new ArrayList<>(realCardPKSet.size());
		Set<Long> realCardPKTemp = new HashSet<>();
		int i = 0;
		for (Long realCardPK : realCardPKSet) {
			if (i == BATCH_SELECT_NUM) {
				QFilter[] filters = new QFilter[]{new QFilter("realcard", "in", realCardPKTemp)};
				DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
				for (DynamicObject fincard : finCards) {

					AssetBook assetBook = bookMap.get(fincard.get("assetbook_id") + "");
					Boolean isright = FaUtils.filterFinCards(assetBook.curPeriod, fincard);
					if (isright) {
						//符合账簿当前期间的财务卡片
						reFinCards.add(fincard);
					}
				}
				realCardPKTemp = new HashSet<>();
				realCardPKTemp.add(realCardPK);
				i = 1;
			} else {
				realCardPKTemp.add(realCardPK);
				i++;
			}
		}

		if (realCardPKTemp.size() > 0) {
			QFilter[] filters = new QFilter[]{new QFilter("realcard", "in", realCardPKTemp)};
			DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
			for (DynamicObject fincard : finCards) {
				AssetBook assetBook = bookMap.get(fincard.get("assetbook_id") + "");
				Boolean isright = FaUtils.filterFinCards(assetBook.curPeriod, fincard);
				if (isright) {
					//符合账簿当前期间的财务卡片
					reFinCards.add(fincard);
				}
			}
		}

		return reFinCards;
	}

}
