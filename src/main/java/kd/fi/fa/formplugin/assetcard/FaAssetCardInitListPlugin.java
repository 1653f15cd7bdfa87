/*
 * Drives the list of initial asset cards, restricting it to initial master cards, and runs toolbar
 * actions against the fixed-asset book of the selected organization. setFilter caches the first
 * main-org id under PAGECACHE_ORG_ID, and getFilter turns that cached id into the book query. The
 * filter-container events keep a separate "org" cache key, and only the close-initialization check
 * reads that key. Reconciliation stores its result in the page cache, where showReconciliationTab
 * or the confirm callback later picks it up. The toolbar actions that parse PAGECACHE_ORG_ID need
 * setFilter to have cached an org first, because Long.parseLong fails on a missing value.
 */
package kd.fi.fa.formplugin.assetcard;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.model.ReconciliationParam;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

public class FaAssetCardInitListPlugin extends AbstractListPlugin {

    /**
     * Shared logger that records the reconciliation outcome and any exception raised during the
     * check.
     */
    private static final Log logger = LogFactory.getLog(FaAssetCardInitListPlugin.class);
    /**
     * Page-cache key holding the first org id taken from the main-org filter; getFilter and the
     * todyndepre action read it.
     */
    private static final String PAGECACHE_ORG_ID = "pagecache.orgId";
    /**
     * Page-cache key for the depreciation-use filter value, stored as one id string or as ids
     * joined by DEPRE_USE_ID_SEPARATOR.
     */
    private static final String PAGECACHE_DEPREUSE_ID = "pagecache.depreuseId";
    /**
     * Callback id that ties the confirm box opened by reconciliation to the branch in
     * confirmCallBack that opens the result tab.
     */
    private static final String CALL_BACK_RECONCILIATION = "call_back_reconciliation";
    /**
     * Page-cache key for the string returned by the reconciliation service, or for the first
     * argument of an error-code-2 exception.
     */
    private static final String CACHE_RECONCILIATION_RES = "cache_reconciliation_res";
    private static final String DEPRE_USE_ID_SEPARATOR = ",";

    /**
     * Toolbar keys hidden on every data bind and shown again only when the shortcut event arrives.
     */
    private static final String[] HIDE_BTN = {"btn_delsysbotp"};

    @Override
    public void setFilter(SetFilterEvent e) {
        // The list shows only cards with initialcard = 1 whose id equals their masterid, so each
        // card appears once as its master record.
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("initialcard", "=", "1"));
        //只查询卡片主记录
        qFilters.add(new QFilter("id","=","masterid",true));

        // The main-org filter value is cast to a List, and only its first element is cached; for
        // orgs [100, 200] the cache holds "100".
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter != null) {
            List orgIds = (List) mainOrgQFilter.getValue();
            Object depreuseId = null;
            // The first filter on depreuse.id wins, and the loop stops there.
            for (QFilter filter : qFilters) {
                if ("depreuse.id".equals(filter.getProperty())) {
                    depreuseId = filter.getValue();
                    break;
                }
            }
            IPageCache pageCache = this.getPageCache();
            pageCache.put(PAGECACHE_ORG_ID, orgIds.get(0).toString());
            // A Long is cached as its text and a List is joined with commas, so [1, 2] becomes
            // "1,2"; a missing filter writes null, which clears any earlier value.
            if (null != depreuseId) {
                if (depreuseId instanceof Long) {
                    pageCache.put(PAGECACHE_DEPREUSE_ID, depreuseId.toString());
                } else if (depreuseId instanceof List) {
                    pageCache.put(PAGECACHE_DEPREUSE_ID, Fa.join((List) depreuseId, DEPRE_USE_ID_SEPARATOR));
                }
            } else {
                pageCache.put(PAGECACHE_DEPREUSE_ID, null);
            }
        }
        // The close-initialization button state is refreshed on every filter pass, even when no
        // main-org filter exists and the previously cached org is used.
        setBarStarus();

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Each common filter column is cast to CommonFilterColumn; for the org columns, the combo
        // choices are limited to orgs that have a book and pass the permission check.
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        for(FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String field = commFilter.getFieldName();
            if ("org.id".equals(field) || "org.name".equals(field) || "org.number".equals(field)) {
                String billFormID = ((FilterContainer) args.getFilterContainerInitEvent().getSource()).getBillFormId();
                List<ComboItem> comboItems = FaPermissionUtils.getAllBookAndPermissionOrgsCombos(billFormID);
                commFilter.setComboItems(comboItems);
                if (null != comboItems && comboItems.size() > 0) {
                    // The default org is cached under "org", the key that closeinit reads, and not
                    // under PAGECACHE_ORG_ID.
                    String defaultOrgid = FaUtils.getDefaultOrgId(comboItems);
                    this.getPageCache().put("org", defaultOrgid);
                }
                //传入的组织参数作为默认值
                String orgFilterObjId = (String)paramMap.get("org");
                // A custom "org" parameter passed by the opener overrides both the filter default
                // and the cached "org" value.
                if (orgFilterObjId != null) {
                    commFilter.setDefaultValue(orgFilterObjId);
                    this.getPageCache().put("org", orgFilterObjId);
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Only custom filter rows update the cached "org". If several rows name org.id, the last
        // one wins, and each value is cast to String.
        super.filterContainerSearchClick(args);
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
        if (customlist != null) {
            if (customlist.size() == 0) {
                return;
            }
            for (int i = 0; i < customlist.size(); i++) {
                Map<String, List<Object>> customFilter = customlist.get(i);
                List<Object> listValue = customFilter.get("Value");
                List<Object> listFieldName = customFilter.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    if (listFieldName.get(j).equals("org.id")) {
                        String orgId = (String) listValue.get(j);
                        this.getPageCache().put("org", orgId);
                    }
                }

            }
        } else if (schemelist != null) {
            if (schemelist.size() == 0) {
                return;
            }
        } else if (fastlist != null) {
            if (fastlist.size() == 0) {
                return;
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        if ("org.id".equals(field) || "org.number".equals(field) || "org.name".equals(field)) {
            // The org F7 lookup offers only ids returned by the permission helper for this page
            // and the fa_asset_initcard form.
            List<Long> orgIds = FaPermissionUtils.getAllBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_asset_initcard");
            e.getQfilters().add(new QFilter("id", "in", orgIds));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Opens dynamic depreciation for the main book of the cached org, but only while the book
        // is still in its start period (startperiod equals curperiod); otherwise it throws.
        if ("todyndepre".equals(evt.getItemKey())) {
            IPageCache pageCache = getPageCache();
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org.id", "=", Long.parseLong(pageCache.get(PAGECACHE_ORG_ID))));
            filters.add(new QFilter("ismainbook", "=", "1"));
            DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", "id,startperiod,curperiod", filters.toArray(new QFilter[0]));
            if (assetBook == null) {
                throw new KDBizException(ResManager.loadKDString("选中的核算组织和折旧用途找不到对应的账簿", "FaInitFinListPlugin_0", "fi-fa-formplugin"));
            }
            if (assetBook.getLong("startperiod") != assetBook.getLong("curperiod")) {
                throw new KDBizException(ResManager.loadKDString("启用期间已结账，不能操作。", "FaInitFinListPlugin_1", "fi-fa-formplugin"));
            }
            FormShowParameter param = new FormShowParameter();
            param.setFormId("fa_dyndepre");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCustomParam("bookid", assetBook.get("id"));
            getView().showForm(param);
        } else if ("closeinit".equals(evt.getItemKey())) {
            //存在来源为初始化、业务状态为新增的初始化实物卡片时不能结束初始化
            String orgId = this.getPageCache().get("org");
            QFilter qFilter = new QFilter("org.id", "in", Long.parseLong(orgId)).and("sourceflag", "=", "INITIAL").and("bizstatus", "=", "ADD").and("justrealcard", "=", false);
            boolean exists = QueryServiceHelper.exists("fa_initcard_real", qFilter.toArray());
            if (exists) {
                throw new KDBizException(new LocaleString(String.format(ResManager.loadKDString("结束初始化失败：初始化实物卡片未生成财务卡片或财物卡片未审核。", "FaInitFinListPlugin_101", "fi-fa-formplugin")))
                        .toString());
            }
            //从页面查询账簿
            DynamicObject[] assetBooks = getAssetBookDy();
            for (DynamicObject assetBook : assetBooks) {
                Object assetBookPk = assetBook.get("id");
                boolean res = reconciliation(assetBookPk, true);
                if (!res) {
                    return;
                }
            }
            closeInit(assetBooks);
            setBarStarus();
        } else if ("anticloseinit".equals(evt.getItemKey())) {
            // Reverses initialization for the single matched book without a reconciliation check,
            // then re-evaluates the button state.
            DynamicObject[] assetBooks = getAssetBookDy();
            antiCloseInit(assetBooks);
            setBarStarus();
        } else if ("reconciliation".equals(evt.getItemKey())) {
            // A manual reconciliation runs on the main book without the confirm dialog, so a
            // result opens the tab directly.
            Object assetBookPk = getAssetBookPk();
            this.reconciliation(assetBookPk, false);
        }
    }

    /**
     * Disables closeinit, then enables it if any book of the cached org has a status other than
     * "C". For statuses C and A the button ends up enabled; with no cached org, every book is
     * queried.
     */
    private void setBarStarus() {
        List<QFilter> qfList = getFilter();
        DynamicObjectCollection assetbooks = QueryServiceHelper.query("fa_assetbook", "status", qfList.toArray(new QFilter[0]));
        this.getView().setEnable(Boolean.FALSE, new String[]{"closeinit"});
        for (DynamicObject assetbook : assetbooks) {
            if (!"C".equals(assetbook.get("status"))) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"closeinit"});
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Opens the cached reconciliation result only for the reconciliation callback and only
        // when the box returns Yes.
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult evtResult = evt.getResult();
        if (MessageBoxResult.Yes == evtResult) {
            if (CALL_BACK_RECONCILIATION.equals(callBackId)) {
                this.showReconciliationTab();
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Hides the buttons and re-registers the shortcut after each bind, so the buttons start
        // hidden on every refresh.
        super.afterBindData(e);
        this.setShortCuts();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // The client raises a shortCuts event carrying the key string; only "[16,77]" reveals
        // HIDE_BTN.
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            if ("[16,77]".equals(key)) {
                getView().setVisible(true, HIDE_BTN);
            }
        }
    }

    /**
     * Sends the client a nested array, [[{type: keyUp, shortCuts: shift+m}]], through the
     * setShortCuts action so that the key press comes back as the customEvent handled above.
     */
    private void setShortCuts() {
        this.getView().setVisible(Boolean.FALSE, HIDE_BTN);
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);

        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    /**
     * Adds the main-book condition to the cached-org filter and throws the not-found message when
     * no book matches.
     */
    private Object getAssetBookPk() {
        List<QFilter> qfList = getFilter();
        qfList.add(new QFilter("ismainbook", "=", "1"));
        DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", "id", qfList.toArray(new QFilter[0]));
        if (assetBook == null) {
            throw new KDBizException(ResManager.loadKDString("选中的核算组织和折旧用途找不到对应的账簿", "FaInitFinListPlugin_0", "fi-fa-formplugin"));
        }
        return assetBook.get("id");
    }

    /**
     * Builds a new list on each call so that callers can append conditions; it stays empty when no
     * org is cached, which then matches books of every org.
     */
    private List<QFilter> getFilter() {
        IPageCache pageCache = getPageCache();
        List<QFilter> qfList = new ArrayList(1);
        String orgIdStr = pageCache.get(PAGECACHE_ORG_ID);
        if (orgIdStr != null) {
            QFilter qfOrg = new QFilter("org.id", "=", Long.parseLong(orgIdStr));
            qfList.add(qfOrg);
        }
        return qfList;
    }

    /**
     * 对账检查
     *
     * @param assetBookId
     */
    private boolean reconciliation(Object assetBookId, boolean showTipsWindow) {
        // Reads the book's org, start period and name, packs them with the init flag and app "fa"
        // into a JSON ReconciliationParam, and calls the remote ReconciliationService. Returns
        // true only when the call succeeds; every failure path shows a message and returns false.
        DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", "id,org.id org,startperiod.id startperiod,name",
                new QFilter[]{new QFilter("id", "in", new Object[]{assetBookId})});
        ReconciliationParam param = new ReconciliationParam();
        param.setInit(true);
        param.setAppNumber("fa");
        param.setOrgId(assetBook.getLong("org"));
        param.setBizBookId(assetBook.getLong("id"));
        param.setPeriodId(assetBook.getLong("startperiod"));
        String paramJson = JSONObject.toJSONString(param);
        String result = "";
        try {
            result = (String) DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute", new Object[]{paramJson});
            // The returned string is cached so that showReconciliationTab and confirmCallBack can
            // reuse it later.
            this.getPageCache().put(CACHE_RECONCILIATION_RES, result);
        } catch (Exception e) {
            logger.info("固定资产初始化对账检查异常", e);
            if (e instanceof KDBizException) {
                KDBizException kdex = (KDBizException) e;
                // Error code 2 carries the reconciliation result in args[0], which is cached. With
                // the tips window, the user confirms before the tab opens; without it, the tab
                // opens at once.
                if ("2".equals(kdex.getErrorCode().getCode())) {
                    result = kdex.getArgs()[0].toString();
                    this.getPageCache().put(CACHE_RECONCILIATION_RES, result);
                    if (showTipsWindow) {
                        this.getView().showConfirm(ResManager.loadKDString("对账检查", "FaInitFinListPlugin_4", "fi-fa-formplugin")
                                , String.format(ResManager.loadKDString("%s，是否联查对账汇总表", "FaInitFinListPlugin_5", "fi-fa-formplugin"), kdex.getMessage())
                                , MessageBoxOptions.OKCancel
                                , ConfirmTypes.Fail
                                , new ConfirmCallBackListener(CALL_BACK_RECONCILIATION));
                        return false;
                    }
                    this.showReconciliationTab();
                    return false;
                } else if ("7".equals(kdex.getErrorCode().getCode())) {
                    // Error code 7 shows args[0] prefixed with the book name, and any other
                    // business error shows its error-code message instead.
                    this.getView().showMessage(ResManager.loadKDString("对账检查", "FaInitFinListPlugin_4", "fi-fa-formplugin"), assetBook.getString("name") + ":" + kdex.getArgs()[0].toString(), MessageTypes.Default);
                    return false;
                } else {
                    this.getView().showMessage(ResManager.loadKDString("对账检查", "FaInitFinListPlugin_4", "fi-fa-formplugin"), assetBook.getString("name") + ":" + kdex.getErrorCode().getMessage(), MessageTypes.Default);
                    return false;
                }
            } else {
                // A non-business exception is shown as its full throwable text.
                this.getView().showMessage(ResManager.loadKDString("对账检查", "FaInitFinListPlugin_4", "fi-fa-formplugin"), ThrowableHelper.toString(e), MessageTypes.Default);
                return false;
            }
        } finally {
            // Runs on every path, so the log holds the service result, the error-code-2 payload,
            // or the initial empty string.
            logger.info("固定资产初始化对账检查结果：" + result);
        }
        // In manual mode a non-null result opens the tab, though a blank one is skipped inside
        // showReconciliationTab, while a null result shows the no-reconciliation-needed tip. In
        // the close path nothing is shown on success.
        if (!showTipsWindow) {
            if (result != null) {
                this.showReconciliationTab();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无需对账。", "FaInitFinListPlugin_6", "fi-fa-formplugin"));
            }
        }

        return true;
    }

    private void showReconciliationTab() {
        // The tab opens only for a non-blank cached result, which is passed as the "model"
        // parameter of the reconciliation summary form.
        String reconciliationRes = this.getPageCache().get(CACHE_RECONCILIATION_RES);
        if (StringUtils.isNotBlank(reconciliationRes)) {
            FormShowParameter showParam = new FormShowParameter();
            showParam.setFormId("ai_reconciliation_rst_fst");
            showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParam.setCustomParam("model", reconciliationRes);
            this.getView().showForm(showParam);
        }
    }

    private DynamicObject[] getAssetBookDy() {
        List<QFilter> qfList = getFilter();
        // Loads full book entities for the cached org, which are then handed to the close or
        // reverse operation. Zero books throws the not-found message, and more than one throws the
        // multi-book message.
        DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,status,depreuse,startperiod,curperiod", qfList.toArray(new QFilter[0]));
        if (assetBooks.length == 0) {
            throw new KDBizException(ResManager.loadKDString("选中的核算组织和折旧用途找不到对应的账簿", "FaInitFinListPlugin_0", "fi-fa-formplugin"));
        } else if (assetBooks.length > 1) {
            throw new KDBizException(ResManager.loadKDString("多账簿资产卡片不允许结束初始化和反初始化。", "FaAssetCardInitListPlugin_0", "fi-fa-formplugin"));
        }
        return assetBooks;
    }

    private void closeInit(DynamicObject[] assetBooks) {
        // Runs facloseinit on the book. On failure, every error or validation message is
        // concatenated without a separator into a single exception, so the success notice appears
        // only when the operation succeeds.
        OperationResult closeinitResult = OperationServiceHelper.executeOperate("facloseinit", "fa_assetbook", assetBooks);
        if (!closeinitResult.isSuccess()) {
            List<IOperateInfo> allError = closeinitResult.getAllErrorOrValidateInfo();
            closeinitResult.getAllErrorInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError
                ) {
                    errorInfo.append(in.getMessage());
                }
            }
            throw new KDBizException(new LocaleString(String.format(ResManager.loadKDString("结束初始化失败：%s", "FaInitFinListPlugin_8", "fi-fa-formplugin"), errorInfo.toString()))
                    .toString());
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("结束初始化成功。", "FaInitFinListPlugin_11", "fi-fa-formplugin"));
    }

    private void antiCloseInit(DynamicObject[] assetBooks) {
        // Runs faanticloseinit with no extra option. Failures are merged into one exception in the
        // same way as closeInit, and success shows the reversal notice.
        OperationResult antiCloseInitResult = OperationServiceHelper.executeOperate("faanticloseinit", "fa_assetbook", assetBooks, null);
        if (!antiCloseInitResult.isSuccess()) {
            List<IOperateInfo> allError = antiCloseInitResult.getAllErrorOrValidateInfo();
            antiCloseInitResult.getAllErrorInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError
                ) {
                    errorInfo.append(in.getMessage());
                }
            }
            throw new KDBizException(new LocaleString(String.format(ResManager.loadKDString("反初始化失败：%s", "FaInitFinListPlugin_9", "fi-fa-formplugin"), errorInfo.toString()))
                    .toString());
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("反初始化成功。", "FaInitFinListPlugin_10", "fi-fa-formplugin"));
    }
}
