/*
 * Runs the edit form of the fixed-asset purchase bill (fa_purchasebill). It filters the
 * organization and department pickers, fills defaults on new bills and rows, keeps the exchange
 * rate in step with the organization's main asset book, and recomputes each asset row's amounts in
 * purchase (original) and base currency whenever a quantity, price, tax rate, rate or amount
 * changes. Import runs in two steps that share state through the page cache: initImportData
 * queries bill status, main-book data and exchange rates once for the whole batch and stores them
 * as Base64-serialized maps, and afterImportData reads those maps back for each imported bill.
 * Amount arithmetic goes through setOriginValuesByEntry and setOtherValuesByEntry, which write
 * either onto an entry object or through a model row.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.ExchangeTypeEnum;
import kd.fi.fa.business.calc.DataModelWrapper;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaBillImportOrgCheckUtil;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaTransferUtils;
import kd.fi.fa.utils.FaUtils;

/**
 * Most handlers here call the FaBillBaseFormPlugin handler through super before doing their own
 * work; afterImportData, afterDoOperation and propertyChanged do not.
 */
public class FaPurcharseBillEditPlugin extends FaBillBaseFormPlugin {
    private static final String ASSETCAT = "assetcat";
    private static final String UNIT = "unit";
    private static final String ASSETSENTRY = "assetsentry";
    private static final String CURRENCY = "currency";
    private static final String ORGANDCURRENCYSTR = "orgAndCurrencyStr";
    private static final String ORGANDAMTSTR = "orgAndAmtStr";
    private static final String ISNOTAXAMOUNT = "isNotaxamount";
    private static final String ISUNITPRICEORQTY = "isUnitpriceOrQty";
    /**
     * Page-cache keys written by initImportData and read by afterImportData; each value is a
     * Base64-serialized map, so both sides must agree on the map's key and value types.
     */
    private static final String EXRATEMAP = "exrateMap";
    private static final String ISSTOREMAPSTR = "isStoreMapStr";
    private static final String NUMBERANDASSETBOOKMAPSTR = "numberAndAssetBookMapStr";
    private static final String NUMBERANDDATE = "numberAndDateStr";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        // The org picker lists only leaf organizations, and its candidates are filtered by the
        // asset unit currently in the model.
        OrgEdit orgF7 = getControl("org");
        if (orgF7 != null) {
            orgF7.setIsOnlyDisplayOrgLeaves(true);
            orgF7.addBeforeF7SelectListener(listener -> FaF7DeptUtils.orgDelegateAssetUnit(listener, this.getModel()));
        }
        BasedataEdit assetunit = (BasedataEdit) getView().getControl("assetunit");
        assetunit.addBeforeF7SelectListener(evt -> FaFormPermissionUtil.beforeAssetUnitSelectV2(getView().getPageId(), evt,"fa_purchasebill"));
        // org and assetUnit are read once at registration and captured by the department filter
        // below, so that filter keeps using these objects even if the fields change later.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject assetUnit = (DynamicObject) getModel().getValue("assetunit");
        BasedataEdit deptF7 = getControl("handleorg");
        deptF7.addBeforeF7SelectListener(evt -> FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit));
    }

    /**
     * Returns the "number" of a nested reference inside one import row, or null when the reference
     * is absent or the row is a map of another type. JSONObject is tested first because it is a
     * Map but not a HashMap. LinkedHashMap is tested before HashMap because it is a subclass of
     * HashMap; both branches do the same thing. The nested value is cast to the same class as the
     * row, so a row and its references must share one map type.
     */
    private String getNumber(Map<String, Object> sourceData, String name) {
        String number = null;
        if (sourceData instanceof JSONObject) {
            JSONObject refObj = (JSONObject) sourceData.get(name);
            if (refObj != null)
                number = refObj.getString("number");
        } else if (sourceData instanceof LinkedHashMap) {
            LinkedHashMap refObj = (LinkedHashMap) sourceData.get(name);
            if (refObj != null && refObj.get("number") != null)
                number = refObj.get("number").toString();
        } else if (sourceData instanceof HashMap) {
            HashMap refObj = (HashMap) sourceData.get(name);
            if (refObj != null && refObj.get("number") != null)
                number = refObj.get("number").toString();
        }
        return number;
    }


    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        List<Map<String, Object>> sourceDataList = e.getSourceDataList(); //外部数据集合
        // Sized to the number of rows with a load factor of 1, so the map does not resize until it
        // holds that many keys.
        Map<String, Boolean> isStoreMap = new HashMap<>(sourceDataList.size(), 1);
        List<String> purchaseBillNumbers = new ArrayList<>(16);
        Set<Long> assetUnitIds = new HashSet<>(2);
        Set<String> assetUnitNumbers = new HashSet<>(2);
        // Permission is checked for both the asset unit field and the org field of the imported
        // rows before any data is looked up.
        FaBillImportOrgCheckUtil.checkOrgPermission(getView().getPageId(), e, "fa_purchasebill", "assetunit", "09");
        FaBillImportOrgCheckUtil.checkOrgPermission(getView().getPageId(), e, "fa_purchasebill", "org", "10");
        Map<String, Map<String, BigDecimal>> exrateMap = new HashMap<>(2);
        Set<String> orgNumbers = new HashSet<>(2);
        Set<Long> orgIds = new HashSet<>(2);
        List<String> sourceCurrencyNumbers = new ArrayList<>(16);
        Map<String, Long> purchaseCurrencyNumberAndIdMap = new HashMap<>(2);
        // A first pass collects the org, purchase currency and asset unit numbers and the bill
        // numbers of every row, so that each lookup below runs as a single "in" query instead of
        // one query per row.
        for (Map<String, Object> sourceData : sourceDataList) {
            String orgNumber = getNumber(sourceData, "org");
            if (orgNumber != null) {
                orgNumbers.add(orgNumber);
            }
            String sourceCurrencyNumber = getNumber(sourceData, "purchasecurrency");
            if (sourceCurrencyNumber != null) {
                sourceCurrencyNumbers.add(sourceCurrencyNumber);
            }
            String assetUnitNumber = getNumber(sourceData, "assetunit");
            if (assetUnitNumber != null) {
                assetUnitNumbers.add(assetUnitNumber);
            }
            Object billNumberObj = sourceData.get("billno");
            if (billNumberObj != null) {
                purchaseBillNumbers.add(billNumberObj.toString());
            }
        }
        //币别ID和币别编码关系map
        if (sourceCurrencyNumbers.size() > 0) {
            // Builds a map from currency number to id; the multi-row rate lookup below uses it to
            // resolve each row's purchase currency, falling back to 0 for a number it does not
            // know.
            DynamicObjectCollection sourceCurrencys = QueryServiceHelper.query("bd_currency", "id,number", new QFilter[]{new QFilter("number", "in", sourceCurrencyNumbers)});
            if (sourceCurrencys != null) {
                for (DynamicObject sourceCurrency : sourceCurrencys) {
                    long curSourceCurrencyId = sourceCurrency.getLong("id");
                    purchaseCurrencyNumberAndIdMap.put(sourceCurrency.getString("number"), curSourceCurrencyId);
                }
            }
        }
        Map<String, Long> orgNumberAndIdMap = new HashMap<>(2);
        //组织ID集合
        if (orgNumbers.size() > 0) {
            // Org ids are kept twice: as a set for the bill and asset-book filters, and in a
            // number-to-id map for resolving each row's org in the rate step.
            DynamicObjectCollection orgIdsCollection = QueryServiceHelper.query("bos_org", "id,number", new QFilter[]{new QFilter("number", "in", orgNumbers)});
            for (DynamicObject dynamicObject : orgIdsCollection) {
                long id = dynamicObject.getLong("id");
                orgIds.add(id);
                orgNumberAndIdMap.put(dynamicObject.getString("number"), id);
            }
        }
        //资产组织ID集合
        if (assetUnitNumbers.size() > 0) {
            DynamicObjectCollection assetUnitIdsCollection = QueryServiceHelper.query("bos_org", "id,number", new QFilter[]{new QFilter("number", "in", assetUnitNumbers)});
            for (DynamicObject dynamicObject : assetUnitIdsCollection) {
                long id = dynamicObject.getLong("id");
                assetUnitIds.add(id);
            }
        }

        // An existing bill is found only when its asset unit, org and bill number each appear
        // somewhere in the batch. Bills not found get no key, and afterImportData then treats them
        // as new and lets them through.
        QFilter assetUnitIdFilter = new QFilter("assetunit", "in", assetUnitIds);
        QFilter orgIdFilter = new QFilter("org", "in", orgIds);
        QFilter billNumberFilter = new QFilter("billno", "in", purchaseBillNumbers);
        String purchaseSelectFields = Fa.comma(new String[]{"billno", "org", "assetunit", "billstatus"});
        //判断状态是否为暂存
        DynamicObjectCollection purchasebills = QueryServiceHelper.query("fa_purchasebill", purchaseSelectFields,
                new QFilter[]{assetUnitIdFilter, orgIdFilter, billNumberFilter});
        for (DynamicObject purchasebill : purchasebills) {
            // The key is org id, asset unit id and bill number joined by "_". afterImportData
            // rebuilds the same key from the imported bill, so the two formats must stay
            // identical.
            String key = purchasebill.getString("org") + "_" + purchasebill.getString("assetunit") + "_" + purchasebill.getString("billno");
            String status = purchasebill.getString("billstatus");
            // Per the code's own comment, status "A" marks a draft (暂存) bill; only drafts may be
            // overwritten by an update import.
            boolean isStore = "A".equals(status);//状态是否为暂存
            isStoreMap.put(key, isStore);
        }
        //序列化保存至缓存
        String isStoreMapStr = SerializationUtils.serializeToBase64(isStoreMap);
        this.getPageCache().put(ISSTOREMAPSTR, isStoreMapStr);
        //主账簿
        QFilter isMainFilter = new QFilter("ismainbook", "=", "1");
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        // Aliases the main book's current-period begin date and the base currency's amount
        // precision, so both come back as plain columns of the book row.
        String selectfields = Fa.comma(new String[]{"id", "exchangetable", "basecurrency", "org", "curperiod.beginDate begindate,basecurrency.amtprecision amtprecision"});
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", selectfields,
                new QFilter[]{orgFilter, isMainFilter});
        // Both maps are keyed by org id. Amount precision is stored as a Long
        // beside the currency and table ids, and is cast back to int on read.
        Map<Long, Map<String, Long>> orgIdAndAssetBookMap = new HashMap<>(2);
        // Holds the begin date of the main book's current period, keyed by org id. afterImportData
        // rejects any purchase date before that date.
        Map<Long, Date> orgIdAndBeginDate = new HashMap<>(2);
        // If an org had more than one main book, the last row returned would win in both maps.
        for (DynamicObject assetBook : assetBooks) {
            Map<String, Long> info = new HashMap<>(2);
            long curExchangeTableId = assetBook.getLong("exchangetable");
            long curBaseCurrencyId = assetBook.getLong("basecurrency");
            long curAmtprecision = assetBook.getLong("amtprecision");
            info.put("exchangetable", curExchangeTableId);
            info.put("basecurrency", curBaseCurrencyId);
            info.put("amtprecision", curAmtprecision);
            Date beginDate = assetBook.getDate("begindate");
            long orgId = assetBook.getLong("org");
            orgIdAndAssetBookMap.put(orgId, info);
            orgIdAndBeginDate.put(orgId, beginDate);
        }
        String numberAndAssetBookMapStr = SerializationUtils.serializeToBase64(orgIdAndAssetBookMap);
        this.getPageCache().put(NUMBERANDASSETBOOKMAPSTR, numberAndAssetBookMapStr);
        //主账簿当前期间
        String numberAndDateStr = SerializationUtils.serializeToBase64(orgIdAndBeginDate);
        this.getPageCache().put(NUMBERANDDATE, numberAndDateStr);
        // With several rows, rates are fetched in one batch call; a single row takes the cheaper
        // direct queries in the branch below.
        if (sourceDataList.size() > 1) {
            // Sorts the caller's row list in place by purchase date, which also changes the order
            // in which the rows are imported. getDate throws KDBizException on a date it cannot
            // parse.
            sourceDataList.sort(new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    Object date1Obj = o1.get("purchasedate");
                    Date date1 = getDate(date1Obj);
                    Object date2Obj = o2.get("purchasedate");
                    Date date2 = getDate(date2Obj);
                    return FaUtils.compareDate(date1, date2);
                }
            });
            List<Map<String, Object>> valueList = new ArrayList<>(16);
            for (Map<String, Object> sourceData : sourceDataList) {
                // Ids stay 0 when a row's currency, org or main book cannot be resolved; the
                // request is still added with those zero ids.
                long exchangerateTableId = 0L;
                long purchaseCurrencyId = 0L;
                long baseCurrencyId = 0L;
                String purchaseCurrencyNumberStr = getNumber(sourceData, "purchasecurrency");
                if (purchaseCurrencyNumberStr != null) {
                    purchaseCurrencyId = purchaseCurrencyNumberAndIdMap.getOrDefault(purchaseCurrencyNumberStr, 0L);
                }
                String orgNumber = getNumber(sourceData, "org");
                if (orgNumber != null && orgNumberAndIdMap.get(orgNumber) != null && orgIdAndAssetBookMap.get(orgNumberAndIdMap.get(orgNumber)) != null) {
                    long orgId = orgNumberAndIdMap.get(orgNumber);
                    Map<String, Long> assetBook = orgIdAndAssetBookMap.get(orgId);
                    baseCurrencyId = assetBook.get("basecurrency");
                    exchangerateTableId = assetBook.get("exchangetable");
                }
                // One request per row: "orgcur" carries the purchase currency and "cur" the book's
                // base currency, so the rate converts purchase currency into base currency on the
                // row's purchase date.
                Map<String, Object> value = new HashMap<>(4);
                value.put("exctable", exchangerateTableId);
                value.put("orgcur", purchaseCurrencyId);
                value.put("cur", baseCurrencyId);
                value.put("date", sourceData.get("purchasedate"));
                valueList.add(value);
            }
            // afterImportData looks up this map by exchange table, purchase currency, base
            // currency and date joined by "_". A key it cannot find leaves the bill's imported
            // rate in place.
            exrateMap = FaUtils.getExrates(valueList);
            String exrateMapStr = SerializationUtils.serializeToBase64(exrateMap);
            this.getPageCache().put(EXRATEMAP, exrateMapStr);
        } else if (sourceDataList.size() == 1) {
            String orgNumber = "";
            String sourceCurrencyNumber = "";
            long sourceCurrencyId = 0L;
            long targetCurrencyId = 0L;
            long exchangeTableId = 0L;
            long orgId = 0L;
            // Single-row import: the currency, org and main book are each queried directly instead
            // of through the batch maps.
            Map<String, Object> sourceData = sourceDataList.get(0);
            orgNumber = getNumber(sourceData, "org");
            sourceCurrencyNumber = getNumber(sourceData, "purchasecurrency");
            if (sourceCurrencyNumber != null) {
                DynamicObject sourceCurrency = QueryServiceHelper.queryOne("bd_currency", "id,number", new QFilter[]{new QFilter("number", "=", sourceCurrencyNumber)});
                if (sourceCurrency != null) {
                    sourceCurrencyId = sourceCurrency.getLong("id");
                }
            }
            Object dateObj = sourceData.get("purchasedate");
            Date date = getDate(dateObj);
            if (orgNumber != null) {
                DynamicObject orgIdDyo = QueryServiceHelper.queryOne("bos_org", "id,number", new QFilter[]{new QFilter("number", "=", orgNumber)});
                if (orgIdDyo != null) {
                    orgId = orgIdDyo.getLong("id");
                }
            }
            QFilter oneOrgFilter = new QFilter("org", "=", orgId);
            DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", selectfields, new QFilter[]{isMainFilter, oneOrgFilter});
            if (assetBook != null) {
                targetCurrencyId = assetBook.getLong("basecurrency");
                exchangeTableId = assetBook.getLong("exchangetable");
            }
            // A rate is fetched only when the currencies differ. Otherwise an empty map is cached,
            // which afterImportData never needs, because it uses a rate of 1 for equal currencies.
            if (sourceCurrencyId != targetCurrencyId) {
                exrateMap = FaUtils.getExrate(exchangeTableId, sourceCurrencyId, targetCurrencyId, date);
            }
            String exrateMapStr = SerializationUtils.serializeToBase64(exrateMap);
            this.getPageCache().put(EXRATEMAP, exrateMapStr);
        }
    }

    /***
     * 引入成功事件
     * ***/
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Runs once per imported bill. The checks run in order and each fails with KDBizException:
        // current period exists, purchase date present and not before that period, update allowed
        // only on a draft, department valid for the asset unit, main book has a base currency.
        // Only after all of them pass are the currency and amounts written.
        BillModel model = (BillModel) this.getModel();
        //获取缓存
        String isStoreMapStr = this.getPageCache().get(ISSTOREMAPSTR);
        Map<String, Boolean> isStoreMap = (Map<String, Boolean>) SerializationUtils.deSerializeFromBase64(isStoreMapStr);
        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject assetUnit = (DynamicObject) model.getValue("assetunit");
        Object billnoObj = model.getValue("billno");
        String billno = "";
        long assetUnitId = 0L;
        long basecurrencyId = 0L;
        long exchangeTableId = 0L;
        long orgId = 0L;
        int amtprecision = 2;
        if (org != null) {
            orgId = org.getLong("id");
        }
        if (assetUnit != null) {
            assetUnitId = assetUnit.getLong("id");
        }
        if (billnoObj != null) {
            billno = billnoObj.toString();
        }
        //判断周期是否存在
        String numberAndDateStr = this.getPageCache().get(NUMBERANDDATE);
        Map<Long, Date> orgIdAndBeginDate = (Map<Long, Date>) SerializationUtils.deSerializeFromBase64(numberAndDateStr);
        // orgId stays 0 when the bill has no org, and no main book is then found, so a bill
        // without an org fails here.
        Date beginDate = orgIdAndBeginDate.get(orgId);
        if (beginDate == null) {
            throw new KDBizException(ResManager.loadKDString("没有主账簿或主账簿没有当前期间", "FaPurcharseBillEditPlugin_15", "formplugin", new Object[0]));
        }
        //判断周期
        if (model.getValue("purchasedate") == null) {
            throw new KDBizException(ResManager.loadKDString("业务日期为空", "FaPurcharseBillEditPlugin_12", "formplugin", new Object[0]));
        }
        Date purchaseDate = (Date) model.getValue("purchasedate");
        // For example, with a period that begins on the 1st of a month, a purchase date on the
        // last day of the previous month is rejected, while the 1st itself passes.
        if (purchaseDate.compareTo(beginDate) < 0) {
            throw new KDBizException(ResManager.loadKDString("不能选择当前期间之前的日期", "FaPurcharseBillEditPlugin_13", "formplugin", new Object[0]));
        }
        //判断是否存在暂存
        String storeKey = orgId + "_" + assetUnitId + "_" + billno;
        // A missing key means no matching bill exists yet, so a new bill is accepted. An existing
        // bill is accepted only if it is still a draft.
        if (isStoreMap.containsKey(storeKey)) {
            boolean isStore = isStoreMap.get(storeKey);
            if (!isStore) {
                throw new KDBizException(ResManager.loadKDString("单据不处于暂存状态，不能进行更新引入", "FaPurcharseBillEditPlugin_4", "formplugin", new Object[0]));
            }
        }

        //判断使用部门是否可用
        Long useDept = 0L;
        if (null != model.getValue("handleorg")) {
            useDept = ((DynamicObject) model.getValue("handleorg")).getLong("id");
        }
        boolean checkResult = FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, useDept);
        if (!checkResult) {
            throw new KDBizException(ResManager.loadKDString("使用部门当前资产组织不可用，请重新选择部门", "FaChangeBillSubmitOp_19", "fi-fa-opplugin", new Object[0]));
        }

        DynamicObjectCollection entries = model.getEntryEntity(ASSETSENTRY);
        String numberAndAssetBookMapStr = this.getPageCache().get(NUMBERANDASSETBOOKMAPSTR);
        Map<Long, Map<String, Long>> orgIdAndAssetBookMap = (Map<Long, Map<String, Long>>) SerializationUtils.deSerializeFromBase64(numberAndAssetBookMapStr);
        // Base currency and table ids stay 0 and precision stays 2 when the org has no cached main
        // book; a base currency of 0 then fails the check below.
        Map<String, Long> assetBookInfo = new HashMap<>(2);
        if (orgIdAndAssetBookMap.get(orgId) != null) {
            assetBookInfo = orgIdAndAssetBookMap.get(orgId);
        }
        if (assetBookInfo.size() > 0) {
            basecurrencyId = assetBookInfo.get("basecurrency");
            exchangeTableId = assetBookInfo.get("exchangetable");
            long amtprecisionLong = assetBookInfo.get("amtprecision");
            amtprecision = (int) amtprecisionLong;
        }
        if (basecurrencyId == 0L) {
            throw new KDBizException(ResManager.loadKDString("没有主账簿或主账簿没有本位币", "FaPurcharseBillEditPlugin_8", "formplugin", new Object[0]));
        }
        model.setValue("basecurrency_id", basecurrencyId);
        model.setValue("exchangetable_id", exchangeTableId);
        DynamicObjectCollection colls = model.getDataEntity().getDynamicObjectCollection(ASSETSENTRY);
        // Every asset row is switched to the base currency, and its remaining quantity is reset to
        // the full imported quantity.
        for (DynamicObject assetEntry : colls) {
            assetEntry.set("currency_id", basecurrencyId);
            assetEntry.set("assetqtyleft", assetEntry.get("assetqty"));
        }
        long purchasecurrencyId = 0L;
        int purAmtprecision = 2;
        DynamicObject purchasecurrency = (DynamicObject) model.getValue("purchasecurrency");
        String exchangeratetype = model.getValue("exchangeratetype").toString();
        if (purchasecurrency != null) {
            purchasecurrencyId = purchasecurrency.getLong("id");
            purAmtprecision = purchasecurrency.getInt("amtprecision");
            int purPricePrecision = purchasecurrency.getInt("priceprecision");
            BigDecimal curExchangeRate = BigDecimal.ONE;
            Object curExchangeRateObj = model.getValue("exchangerate");
            if (curExchangeRateObj != null) {
                curExchangeRate = new BigDecimal(curExchangeRateObj.toString());
            }
            // Equal currencies force a rate of 1. Otherwise the imported rate is kept, unless it
            // equals exactly 1 (1.00 included, since compareTo ignores scale); that value is taken
            // to mean no rate was supplied, and the cached rate is used instead.
            Boolean isSame = isSameCurrency(basecurrencyId, purchasecurrencyId);
            BigDecimal exchangeRate = isSame ? BigDecimal.ONE : curExchangeRate;
            if (!isSame && curExchangeRate.compareTo(BigDecimal.ONE) == 0) {
                //获取汇率
                String exrateMapStr = this.getPageCache().get(EXRATEMAP);
                Map<String, Map<String, BigDecimal>> exrateMap = (Map<String, Map<String, BigDecimal>>) SerializationUtils.deSerializeFromBase64(exrateMapStr);
                Date date = (Date) model.getValue("purchasedate");
                String key = exchangeTableId + "_" + purchasecurrencyId + "_" + basecurrencyId + "_" + date.toString();
                // Rate type A reads the direct rate ("excval") and any other type reads
                // "indirectexrate". This matches setOtherValuesByEntry, which multiplies for A and
                // divides for B.
                String valueName = ExchangeTypeEnum.A.getValue().equals(exchangeratetype) ? "excval" : "indirectexrate";
                Map<String, BigDecimal> valueMap = exrateMap.get(key);
                // If the key is missing, exchangeRate stays at the imported value of 1, and that
                // value is written back to the bill.
                if (valueMap != null) {
                    exchangeRate = valueMap.get(valueName);
                }
                model.setValue("exchangerate", exchangeRate);
            }
            for (DynamicObject entry : entries) {
                //检查单价精度
                BigDecimal assetqty = entry.getBigDecimal("assetqty");
                BigDecimal newUnitprice = entry.getBigDecimal("newunitprice");
                // Rounding is UP, so any digit beyond the allowed precision changes the
                // value. With precision 2, 12.345 becomes 12.35 and is rejected, while 12.340
                // compares equal to 12.34 and passes.
                if (newUnitprice.compareTo(newUnitprice.setScale(purPricePrecision, RoundingMode.UP)) != 0) {
                    throw new KDBizException(ResManager.loadKDString("单价精度超过采购币别单价精度，引入失败", "FaPurcharseBillEditPlugin_16", "formplugin", new Object[0]));
                }
                DynamicObject taxratedyo = entry.getDynamicObject("taxrate");
                BigDecimal taxrate = BigDecimal.ZERO;
                if (taxratedyo != null && taxratedyo.getString("taxrate") != null) {
                    taxrate = new BigDecimal(taxratedyo.getString("taxrate"));
                }
                // Tax rates are stored as percentages, so 13 becomes 0.13. Dividing by 100 always
                // terminates, so this exact divide cannot throw.
                taxrate = taxrate.divide(new BigDecimal(100));
                // The model argument is null, so the recomputed original and base amounts are set
                // directly on the entry objects.
                setOriginValuesByEntry(newUnitprice, assetqty, taxrate, entry, purAmtprecision, amtprecision, exchangeRate, exchangeratetype, null, 0);
            }//分录赋值
        } else {
            // A bill without a purchase currency is rejected even after its other fields were
            // already updated above.
            throw new KDBizException(ResManager.loadKDString("没有采购币别", "FaPurcharseBillEditPlugin_9", "formplugin", new Object[0]));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryname = e.getEntryProp().getName();
        // Defaults are applied only to rows added to the asset entry; other entries are left
        // alone.
        if (!entryname.equals(ASSETSENTRY)) {
            return;
        }
        IDataModel model = getModel();
        Object purchasedate = model.getValue("purchasedate");
        RowDataEntity[] rows = e.getRowDataEntities();
        Object currencyPK = FaTransferUtils.getBaseCurrencyPK(model);
        // Each new row gets the base currency, the header purchase date as its accounting date,
        // and its asset category's unit (if any).
        Stream.of(rows).forEach(v -> {
            int rowIndex = v.getRowIndex();
            // 赋币别为本位币
            model.setValue(CURRENCY, currencyPK, rowIndex);
            model.setValue("realaccountdate", purchasedate, rowIndex);
            setUnit(rowIndex);
        });
    }

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
        IDataModel model = this.getModel();
        //如果当前存在主业务组织则不塞默认值
        Object isChangingMainOrg = this.getModel().getContextVariable("isChangingMainOrg");
        //如果是从固定资产主页面创建下来的则主业务组织信息
        if (isChangingMainOrg == null && this.getView().getParentView() != null && getView().getParentView().toString().indexOf("FormView-fa_mainpage_grid") == 0) {
            List<Long> assetUnits = FaPermissionUtils.getAllPermissionAsseUnitsV2(getView().getPageId(),"fa_purchasebill");
            // The default asset unit is chosen from all units the user may access for this bill,
            // and both the asset unit and the org are set to it. The org is then recomputed below.
            Long org = FaPermissionUtils.getDefaultAcctOrg(assetUnits);
            this.getModel().setValue("assetunit",org);
            this.getModel().setValue("org",org);

            Long assetUnitId = FaPermissionUtils.getDefaultAcctOrg(assetUnits);
            if (null == assetUnitId) {
                return;
            }
            model.setValue("assetunit", assetUnitId);
            DynamicObject assetUnit = (DynamicObject) model.getValue("assetunit");
            String assetUnitName = assetUnit.getLocaleString("name").toString();
            // The org must map to exactly one source org. With none or several, the org field is
            // cleared and an error naming the asset unit is shown.
            List<Long> fromOrgList = OrgUnitServiceHelper.getFromOrgs("09", assetUnitId, "10", true);
            if (fromOrgList == null || fromOrgList.size() != 1) {
                model.setValue("org", null);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("资产组织【%s】无法找到对应的核算组织", "FaDispatchBillEditPlugin_1", "fi-fa-formplugin", new Object[0]), assetUnitName));
            } else {
                Long fromOrg = fromOrgList.get(0);
                model.setValue("org", fromOrg);
            }

        }
        // The handler always defaults to the current user, including when the default-org branch
        // above is skipped.
        model.setValue("handler", ContextUtil.getUserId());
        int size = model.getEntryRowCount(ASSETSENTRY);
        // Only when the new bill already has asset rows: every row, the header base currency and
        // the purchase currency are set to the base currency, and then the rate is recalculated.
        if (size > 0) {
            Object currencyPK = FaTransferUtils.getBaseCurrencyPK(model);
            for (int index = 0; index < size; index++) {
                this.getModel().setValue(CURRENCY, currencyPK, index);
            }
            this.getModel().setValue("basecurrency", currencyPK);
            this.getModel().setValue("purchasecurrency", currencyPK);
            setCurrencyRate();

        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(key)) {
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject bill = this.getModel().getDataEntity();
        // The rate is recalculated only when the bill has no exchange table yet, so opening an
        // existing bill keeps its stored rate.
        if (null != bill.get("exchangetable")) {
        } else {
            this.setCurrencyRate();
        }

        // The last argument is true only while the form is adding a new bill.
        FaBizUtils.setDateDifPeriod(this.getView(), "purchasedate", this.getControl("purchasedate"), true, this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW);
        String sourceBillSign = bill.getString("sourcebillsign");
        //来源为采购收货单时禁用分录新增行
        if ("im_purreceivebill".equals(sourceBillSign)) {
            this.getView().setEnable(false, new String[]{"addrow"});
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propertyName = e.getProperty().getName();
        String srcBillKey = (String) model.getValue("sourcebillsign");
        // 来源为采购收货单时，仅根据资产数量重新计算金额
        if ("im_purreceivebill".equals(srcBillKey)) {
            int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();
            if ("assetqty".equals(propertyName)) {
                int amtprecision = 2;
                DynamicObject basecurrency = (DynamicObject) model.getValue("basecurrency");
                if (basecurrency != null) {
                    amtprecision = basecurrency.getInt("amtprecision");
                }
                BigDecimal assetqty = new BigDecimal(model.getValue("assetqty", entryCurrentRowIndex).toString());
                BigDecimal newUnitprice = new BigDecimal(model.getValue("newunitprice", entryCurrentRowIndex).toString());
                BigDecimal unitprice = new BigDecimal(model.getValue("unitprice", entryCurrentRowIndex).toString());
                // Rounding is HALF_UP. Example with precision 2: quantity 3 at a price of
                // 10.005 gives 30.015, which rounds to 30.02. At a unit price of 8.85 the amount
                // without tax is 26.55, so tax is 3.47.
                BigDecimal totalAmount = assetqty.multiply(newUnitprice).setScale(amtprecision, RoundingMode.HALF_UP);
                BigDecimal notaxAmount = assetqty.multiply(unitprice).setScale(amtprecision, RoundingMode.HALF_UP);
                BigDecimal taxAmount = totalAmount.subtract(notaxAmount);
                model.setValue("notaxamount", notaxAmount, entryCurrentRowIndex);
                model.setValue("totalamount", totalAmount, entryCurrentRowIndex);
                model.setValue("taxamount", taxAmount, entryCurrentRowIndex);
            }
        } else {
            // A rate-type change first refreshes the header rate; the row amounts are not
            // recomputed in the same call.
            if ("exchangeratetype".equals(propertyName)) {
                this.setCurrencyRate();
            }
            // Ids default to 0 and precisions to 2 when a currency is empty; if both currencies
            // are empty, they count as the same currency.
            long basecurrencyId = 0L;
            long purchasecurrencyId = 0L;
            int amtprecision = 2;
            int purAmtprecision = 2;
            DynamicObject basecurrency = (DynamicObject) model.getValue("basecurrency");
            DynamicObject purchasecurrency = (DynamicObject) model.getValue("purchasecurrency");
            if (basecurrency != null) {
                basecurrencyId = basecurrency.getLong("id");
                amtprecision = basecurrency.getInt("amtprecision");
            }
            if (purchasecurrency != null) {
                purchasecurrencyId = purchasecurrency.getLong("id");
                purAmtprecision = purchasecurrency.getInt("amtprecision");
            }
            int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();

            Object exchangeRateTypeObj = model.getValue("exchangeratetype");
            String exchangeRateType = "";
            if (exchangeRateTypeObj != null) {
                exchangeRateType = exchangeRateTypeObj.toString();
            }
            Boolean isSame = isSameCurrency(basecurrencyId, purchasecurrencyId);
            // Different currencies: original-currency amounts are the source, and base amounts are
            // derived from them through the rate.
            if (!isSame) {
                if ("exchangerate".equals(propertyName)) {
                    DynamicObjectCollection assetsentries = model.getEntryEntity(ASSETSENTRY);
                    BigDecimal curExchangeRate = (BigDecimal) model.getValue("exchangerate");
                    BigDecimal exchangeRate;
                    // A cleared rate counts as zero. With rate type A this zeroes all base
                    // amounts; with type B it copies the original amounts (see
                    // setOtherValuesByEntry).
                    if (curExchangeRate != null) {
                        exchangeRate = curExchangeRate;
                    } else {
                        exchangeRate = BigDecimal.ZERO;
                    }
                    // Every asset row is recomputed from its unit price, quantity and tax rate,
                    // not just the row that triggered the change.
                    for (DynamicObject assetsentry : assetsentries) {
                        //资产分录上的金额根据汇率变化
                        BigDecimal newUnitPrice = assetsentry.getBigDecimal("newunitprice");
                        BigDecimal assetqty = assetsentry.getBigDecimal("assetqty");
                        DynamicObject taxratedyo = assetsentry.getDynamicObject("taxrate");
                        BigDecimal taxrate = BigDecimal.ZERO;
                        if (taxratedyo != null && taxratedyo.getString("taxrate") != null) {
                            taxrate = new BigDecimal(taxratedyo.getString("taxrate"));
                        }
                        taxrate = taxrate.divide(new BigDecimal(100));
                        setOriginValuesByEntry(newUnitPrice, assetqty, taxrate, assetsentry, purAmtprecision, amtprecision, exchangeRate, exchangeRateType, null, 0);
                    }
                    this.getView().updateView("assetsentry");
                } else if ("assetqty".equals(propertyName) || "newunitprice".equals(propertyName)) {
                    //原币单价或者资产数量发生改变，原币金额改变
                    //获取原币单价
                    BigDecimal newunitprice = new BigDecimal(model.getValue("newunitprice", entryCurrentRowIndex).toString());
                    BigDecimal assetqty = new BigDecimal(model.getValue("assetqty", entryCurrentRowIndex).toString());
                    //将值设置回去
                    BigDecimal originTotalAmount = multi(newunitprice, assetqty, purAmtprecision);
                    model.setValue("origintotalamount", originTotalAmount, entryCurrentRowIndex);
                    this.getView().updateView("assetsentry");
                } else if ("origintotalamount".equals(propertyName)) {
                    //获取原币价税合计
                    BigDecimal originTotalAmount = new BigDecimal(model.getValue("origintotalamount", entryCurrentRowIndex).toString());
                    //原币税额  = 原币价税合计 * 税率 / （1  + 税率）
                    //获取税率
                    DynamicObject taxratedyo = (DynamicObject) model.getValue("taxrate", entryCurrentRowIndex);
                    BigDecimal taxrate = BigDecimal.ZERO;
                    if (taxratedyo != null && taxratedyo.getString("taxrate") != null) {
                        taxrate = new BigDecimal(taxratedyo.getString("taxrate"));
                    }
                    taxrate = taxrate.divide(new BigDecimal(100));
                    //获取原币税额
                    BigDecimal originTaxAmount = multi(originTotalAmount, taxrate, purAmtprecision).divide(taxrate.add(BigDecimal.ONE), purAmtprecision, RoundingMode.HALF_UP);
                    //将值设置回去
                    model.setValue("origintaxamount", originTaxAmount, entryCurrentRowIndex);
                    //原币无税金额  = 原币价税合计-原币税额
                    BigDecimal originNotaxAmount = originTotalAmount.subtract(originTaxAmount);
                    //将值设置回去
                    model.setValue("originnotaxamount", originNotaxAmount, entryCurrentRowIndex);
                    //获取汇率
                    BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
                    //获取税额，价税合计，无税金额
                    setOtherValuesByEntry(null, amtprecision, exchangeRate, exchangeRateType, originTaxAmount, originTotalAmount, model, entryCurrentRowIndex);
                    //分录赋值
                    this.getView().updateView("assetsentry");
                } else if ("origintaxamount".equals(propertyName)) {
                    //获取原币税额
                    BigDecimal originTaxAmount = new BigDecimal(model.getValue("origintaxamount", entryCurrentRowIndex).toString());
                    //获取原币价税合计
                    BigDecimal originTotalAmount = new BigDecimal(model.getValue("origintotalamount", entryCurrentRowIndex).toString());
                    //判断并给出提示
                    if (originTaxAmount.compareTo(originTotalAmount) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("原币税额不能大于原币价税合计", "FaPurcharseBillEditPlugin_11", "fi-fa-formplugin", new Object[0]));
                        return;
                    }
                    //原币无税金额  = 原币价税合计-原币税额
                    BigDecimal originNotaxAmount = originTotalAmount.subtract(originTaxAmount);
                    //将值设置回去
                    model.setValue("originnotaxamount", originNotaxAmount, entryCurrentRowIndex);
                } else if ("taxrate".equals(propertyName)) {
                    //获取原币价税合计
                    BigDecimal originTotalAmount = new BigDecimal(model.getValue("origintotalamount", entryCurrentRowIndex).toString());
                    //原币税额  = 原币价税合计 * 税率 / （1  + 税率）
                    //获取税率
                    DynamicObject taxratedyo = (DynamicObject) model.getValue("taxrate", entryCurrentRowIndex);
                    BigDecimal taxrate = BigDecimal.ZERO;
                    if (taxratedyo != null && taxratedyo.getString("taxrate") != null) {
                        taxrate = new BigDecimal(taxratedyo.getString("taxrate"));
                    }
                    taxrate = taxrate.divide(new BigDecimal(100));
                    //获取原币税额
                    BigDecimal originTaxAmount = multi(originTotalAmount, taxrate, purAmtprecision).divide(taxrate.add(BigDecimal.ONE), purAmtprecision, RoundingMode.HALF_UP);
                    //将值设置回去
                    model.setValue("origintaxamount", originTaxAmount, entryCurrentRowIndex);
                    //原币无税金额  = 原币价税合计-原币税额
                    BigDecimal originNotaxAmount = originTotalAmount.subtract(originTaxAmount);
                    //将值设置回去
                    model.setValue("originnotaxamount", originNotaxAmount, entryCurrentRowIndex);
                    //获取金额，汇率
                    BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount", entryCurrentRowIndex);
                    BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
                    String exchangeType = model.getValue("exchangeratetype").toString();
                    //获取本位币税额
                    BigDecimal taxAmount;
                    // For rate type A the base tax is original tax × rate; for any other type it
                    // is original tax / rate. For example, 130.00 at a rate of 7 gives 910.00 for
                    // A and 18.57 otherwise.
                    if (ExchangeTypeEnum.A.getValue().equals(exchangeRateType)) {
                        taxAmount = multi(originTaxAmount, exchangeRate, amtprecision);
                    } else {
                        //本位币税额=原币税额/汇率
                        taxAmount = divide(originTaxAmount, exchangeRate, amtprecision);
                    }
                    //设置值
                    model.setValue("taxamount", taxAmount, entryCurrentRowIndex);
                    //本位币无税金额 = 本位币价税合计-本位币税额
                    BigDecimal notaxamount = totalAmount.subtract(taxAmount);
                    //设置值
                    model.setValue("notaxamount", notaxamount, entryCurrentRowIndex);
                    this.getView().updateView("assetsentry");
                }
            } else {
                if ("assetqty".equals(propertyName) || "newunitprice".equals(propertyName)) {
                    BigDecimal assetqty = (BigDecimal) model.getValue("assetqty", entryCurrentRowIndex);
                    BigDecimal newUnitprice = (BigDecimal) model.getValue("newunitprice", entryCurrentRowIndex);
                    // For example, quantity 3 at 10 gives 30.00. At 6% tax, 30.00 × 0.06 = 1.80
                    // and 1.80 / 1.06 = 1.698, which rounds to 1.70, leaving 28.30 without tax.
                    BigDecimal totalamount = multi(assetqty, newUnitprice, amtprecision);
                    model.setValue("totalamount", totalamount, entryCurrentRowIndex);
                    updateTaxamountAndNotaxamount(model, totalamount, amtprecision, entryCurrentRowIndex);
                    this.getView().updateView("assetsentry");

                }

                if ("taxrate".equals(propertyName)) {
                    BigDecimal totalamount = (BigDecimal) model.getValue("totalamount", entryCurrentRowIndex);
                    updateTaxamountAndNotaxamount(model, totalamount, amtprecision, entryCurrentRowIndex);
                    this.getView().updateView("assetsentry");
                }
            }

            // Applies in both currency branches. A base tax larger than the tax-inclusive total is
            // put back to its previous value from the change set before the tip is shown.
            if ("taxamount".equals(propertyName)) {
                BigDecimal taxAmount = new BigDecimal(model.getValue("taxamount", entryCurrentRowIndex).toString());
                BigDecimal totalAmount = new BigDecimal(model.getValue("totalamount", entryCurrentRowIndex).toString());
                if (taxAmount.compareTo(totalAmount) > 0) {
                    ChangeData changeData = e.getChangeSet()[0];
                    model.setValue("taxamount", changeData.getOldValue(), entryCurrentRowIndex);
                    this.getView().showTipNotification(ResManager.loadKDString("税额不能大于价税合计", "FaPurcharseBillEditPlugin_10", "fi-fa-formplugin", new Object[0]));
                    return;
                }

                BigDecimal notaxAmount = totalAmount.subtract(taxAmount);
                model.setValue("notaxamount", notaxAmount, entryCurrentRowIndex);
            }
        }
        // These follow-ups run after the amount logic for every change, except where an earlier
        // branch returned.
        if (ASSETCAT.equals(propertyName)) {
            int currentRowIndex = e.getChangeSet()[0].getRowIndex();
            setUnit(currentRowIndex);
        } else if ("org".equals(propertyName)) {
            FaBizUtils.setDateDifPeriod(view, "purchasedate", this.getControl("purchasedate"), true, true);
        } else if ("handler".equals(propertyName) && !ObjectUtils.isEmpty(getModel().getValue("handler")) && ObjectUtils.isEmpty(getModel().getValue("handleorg"))) {
            updateDeptByPerson();
        }
        // Matched case-insensitively; a new purchase currency refreshes the exchange table and
        // rate.
        if ("purchasecurrency".equalsIgnoreCase(propertyName)) {
            setCurrencyRate();
        }

    }

    private void updateDeptByPerson() {
        DynamicObject usePerson = (DynamicObject) getModel().getValue("handler");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // Requires an asset unit on the bill: its id is read without a null check.
        Long assetUnitId = ((DynamicObject) getModel().getValue("assetunit")).getLong("id");
        FaF7DeptUtils.getUseDeptByUsePerson(getModel(), usePerson, org, "handleorg", assetUnitId);
    }

    private void setUnit(int currentRowIndex) {
        DynamicObject assetCat = (DynamicObject) this.getModel().getValue(ASSETCAT, currentRowIndex);
        // Leaves the row's unit unchanged when the row has no category or the category has no
        // default unit.
        if (null == assetCat || null == assetCat.getDynamicObject(UNIT)) {
            return;
        }
        this.getModel().setValue(UNIT, assetCat.getDynamicObject(UNIT).getPkValue(), currentRowIndex);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("audit".equals(operate.getOperateKey())) {
            Object billStatus = getModel().getValue("billstatus");
            //审核时如果是采购建卡则校验各分录供应商是否一致
            if (BillStatus.B.toString().equals(billStatus) && "3".equals(getModel().getValue("buildway"))) {
                DynamicObjectCollection entries = getModel().getEntryEntity("assetsentry");
                if (!isSameSupplier(entries)) {
                    this.getView().showConfirm(ResManager.loadKDString("采购转固单中各分录行中供应商不一致，取第一行供应商", "FaPurcharseBillEditPlugin_0", "fi-fa-formplugin", new Object[0]), MessageBoxOptions.OK);
                }
            }
        }

    }

    /**
     * Each row after the first is compared with the first row's supplier using equals. A bill with
     * one row has no differing suppliers.
     */
    private boolean isSameSupplier(DynamicObjectCollection entries) {
        Object supplier = null;
        boolean noneCompared = true;
        for (DynamicObject entry : entries) {
            if (supplier == null) {
                // The first row's supplier is taken on the first pass. If it is null, supplier
                // stays null, so every row takes this branch and nothing is compared.
                supplier = entries.get(0).get("supplier");
            } else {
                noneCompared = false;
                // A later row with a null supplier differs from a non-null first supplier, because
                // equals(null) is false.
                if (!supplier.equals(entry.get("supplier"))) {
                    return false;
                }
            }
        }
        // Reached with noneCompared still true and more than one row only when the first row's
        // supplier is null; such a bill counts as having differing suppliers. An empty collection
        // returns true.
        if (noneCompared && entries.size() > 1) {
            return false;
        }
        return true;
    }

    /**
     * Compares ids only, so two unset currencies (both 0) count as the same.
     */
    private Boolean isSameCurrency(long basecurrencyId, long purchasecurrencyId) {
        return basecurrencyId == purchasecurrencyId;
    }

    private void setCurrencyRate() {
        // Wraps the form's model so that the overload below can run against the bill being edited.
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        this.setCurrencyRate(objWrapper);
    }

    /**
     * Looks up the org's main asset book and writes its exchange table into the form model, not
     * through objWrapper. If the book has no table, a tip is shown and the rate is left unchanged.
     * With no org or no book, the table id stays 0 and the rate lookup below runs with 0.
     */
    public void setCurrencyRate(IObjWrapper objWrapper) {
        DynamicObject dynObj = objWrapper.getDynamicObject();
        DynamicObject basecurrency = dynObj.getDynamicObject("basecurrency");
        DynamicObject purchasecurrency = dynObj.getDynamicObject("purchasecurrency");
        DynamicObject org = dynObj.getDynamicObject("org");
        Long exchangetableId = 0L;
        Long basecurrencyId = 0L;
        Long purchasecurrencyId = 0L;
        Long orgId = 0L;
        DynamicObject assetbook = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        if (orgId != 0L) {
            assetbook = QueryServiceHelper.queryOne("fa_assetbook", "id,exchangetable", new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true)});
        }
        if (assetbook != null) {
            exchangetableId = assetbook.getLong("exchangetable");
            if (exchangetableId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("账簿未设置汇率表", "FaPurcharseBillEditPlugin_14", "fi-fa-formplugin", new Object[0]));
                return;
            }
            this.getModel().setValue("exchangetable", exchangetableId);
        }

        if (basecurrency != null) {
            basecurrencyId = basecurrency.getLong("id");
        }

        if (purchasecurrency != null) {
            purchasecurrencyId = purchasecurrency.getLong("id");
        }

        if (null != basecurrency && null != purchasecurrency) {
            // Currencies are compared by number rather than id. A match sets the rate to 1 without
            // any lookup, written as the string "1".
            if (basecurrency.getString("number").equals(purchasecurrency.getString("number"))) {
                objWrapper.setValue("exchangerate", new BigDecimal(1).toString());
            } else {
                // Requires a rate type on the bill, because it is converted to a string without a
                // null check. The rate converts purchase currency into base currency on the
                // purchase date.
                String exchangerateType = objWrapper.getValue("exchangeratetype").toString();
                BigDecimal exchangeRate = FaUtils.getExrate(exchangetableId, purchasecurrencyId, basecurrencyId, (Date) objWrapper.getValue("purchasedate"), exchangerateType);
                objWrapper.setValue("exchangerate", exchangeRate);
            }
        }


    }

    /**
     * Passes its arguments straight to the base-data service in the same order and returns the
     * result untouched.
     */
    private static Object getExchangeRate(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID, String convertMode, Date date) {
        return BaseDataServiceHelper.getExchangeRate(exchangeTableID, sourceCurrencyID, targetCurrencyID, convertMode, date);
    }

    /**
     * 更新税额和无税金额
     */
    private void updateTaxamountAndNotaxamount(IDataModel model, BigDecimal totalamount, int amtprecision, int entryCurrentRowIndex) {
        DynamicObject taxratedyo = (DynamicObject) model.getValue("taxrate", entryCurrentRowIndex);
        BigDecimal taxrate = BigDecimal.ZERO;
        if (taxratedyo != null && taxratedyo.getString("taxrate") != null) {
            taxrate = new BigDecimal(taxratedyo.getString("taxrate"));
        }

        taxrate = taxrate.divide(new BigDecimal(100));

        // Base and original fields get identical values here, which holds only when the rate is 1;
        // the only callers shown are in the same-currency branch of propertyChanged.
        BigDecimal taxamount = multi(totalamount, taxrate, amtprecision).divide(taxrate.add(BigDecimal.ONE), amtprecision, RoundingMode.HALF_UP);

        model.setValue("taxamount", taxamount, entryCurrentRowIndex);
        model.setValue("origintaxamount", taxamount, entryCurrentRowIndex);
        BigDecimal notaxamount = totalamount.subtract(taxamount);
        model.setValue("notaxamount", notaxamount, entryCurrentRowIndex);
        model.setValue("originnotaxamount", notaxamount, entryCurrentRowIndex);
        model.setValue("origintotalamount", totalamount, entryCurrentRowIndex);
    }

    /**
     * Multiplies exactly and then rounds once, half up, to scale. For example, 2.675 × 1 at scale
     * 2 gives 2.68.
     */
    private BigDecimal multi(BigDecimal bigDecimal1, BigDecimal bigDecimal2, int scale) {
        return bigDecimal1.multiply(bigDecimal2).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Rounds the quotient half up to scale, for example 100 / 7.1 = 14.0845, giving 14.08 at scale
     * 2. A zero divisor throws ArithmeticException.
     */
    private BigDecimal divide(BigDecimal bigDecimal1, BigDecimal bigDecimal2, int scale) {
        return bigDecimal1.divide(bigDecimal2, scale, RoundingMode.HALF_UP);
    }

    /**
     * 分录上保存的三个值根据汇率和原币值计算本位币对应的值
     */
    private void updateValues(DynamicObject entry, BigDecimal originTaxAmount, BigDecimal originTotalAmount, BigDecimal exchangeRate, int amtprecision) {
        //本位币税额  = 原币税额 * 汇率
        BigDecimal taxAmount = multi(originTaxAmount, exchangeRate, amtprecision);
        entry.set("taxamount", taxAmount);
        //本位币价税合计  = 原币价税合计 * 汇率
        BigDecimal totalamount = multi(originTotalAmount, exchangeRate, amtprecision);
        entry.set("totalamount", totalamount);
        //本位币无税金额 = 本位币价税合计-本位币税额
        BigDecimal notaxAmount = totalamount.subtract(taxAmount);
        entry.set("notaxamount", notaxAmount);
    }

    /**
     * 分录之间赋值，根据原币值计算原币其余值，再计算本位币四个值
     */
    private void setOriginValuesByEntry(BigDecimal newUnitPrice, BigDecimal assetqty, BigDecimal taxrate, DynamicObject entry, int purAmtprecision, int amtprecision, BigDecimal exchangeRate, String exchangeType, IDataModel model, int entryCurrentRowIndex) {
        //获取原币价税合计
        BigDecimal originTotalAmount = multi(newUnitPrice, assetqty, purAmtprecision);
        //计算原币税额
        BigDecimal originTaxAmount = multi(originTotalAmount, taxrate, purAmtprecision).divide(taxrate.add(BigDecimal.ONE), purAmtprecision, RoundingMode.HALF_UP);
        //原币无税额 = 原币价税合计 - 原币税额
        BigDecimal originNotaxAmount = originTotalAmount.subtract(originTaxAmount);
        // Exactly one of entry and model must be non-null. If both or neither are given, the
        // original values are not written, and setOtherValuesByEntry applies the same rule to the
        // base values.
        if (entry != null && model == null) {
            entry.set("origintotalamount", originTotalAmount);
            entry.set("origintaxamount", originTaxAmount);
            entry.set("originnotaxamount", originNotaxAmount);
        } else if (entry == null && model != null) {
            model.setValue("origintotalamount", originTotalAmount, entryCurrentRowIndex);
            model.setValue("origintaxamount", originTaxAmount, entryCurrentRowIndex);
            model.setValue("originnotaxamount", originNotaxAmount, entryCurrentRowIndex);
        }
        setOtherValuesByEntry(entry, amtprecision, exchangeRate, exchangeType, originTaxAmount, originTotalAmount, model, entryCurrentRowIndex);
    }

    /**
     * 分录汇率变化或者原币值改变，根据汇率重新计算本位币值
     */
    private void setOtherValuesByEntry(DynamicObject entry, int amtprecision, BigDecimal exchangeRate, String exchangeType, BigDecimal originTaxAmount, BigDecimal originTotalAmount, IDataModel model, int entryCurrentRowIndex) {
        // Rate types other than A and B leave all three base values at zero.
        BigDecimal taxAmount = BigDecimal.ZERO;
        BigDecimal totalamount = BigDecimal.ZERO;
        BigDecimal notaxAmount = BigDecimal.ZERO;
        // Type A example: an original total of 226.00 with tax 26.00 at a rate of 7 gives a base
        // total of 1582.00, tax 182.00 and 1400.00 without tax.
        if (ExchangeTypeEnum.A.getValue().equals(exchangeType)) {
            //本位币税额  = 原币税额 * 汇率
            taxAmount = multi(originTaxAmount, exchangeRate, amtprecision);
            //本位币价税合计  = 原币价税合计 * 汇率
            totalamount = multi(originTotalAmount, exchangeRate, amtprecision);
            //本位币无税金额 = 本位币价税合计-本位币税额
            notaxAmount = totalamount.subtract(taxAmount);
        } else if (ExchangeTypeEnum.B.getValue().equals(exchangeType)) {
            //汇率为0时直接取原币值
            if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                taxAmount = originTaxAmount;
                totalamount = originTotalAmount;
                notaxAmount = totalamount.subtract(taxAmount);
            } else {
                //本位币税额  = 原币税额 / 汇率
                taxAmount = divide(originTaxAmount, exchangeRate, amtprecision);
                //本位币价税合计  = 原币价税合计 / 汇率
                totalamount = divide(originTotalAmount, exchangeRate, amtprecision);
                //本位币无税金额 = 本位币价税合计-本位币税额
                notaxAmount = totalamount.subtract(taxAmount);
            }
        }
        //赋值
        if (entry != null && model == null) {
            entry.set("taxamount", taxAmount);
            entry.set("totalamount", totalamount);
            entry.set("notaxamount", notaxAmount);
        } else if (entry == null && model != null) {
            model.setValue("totalamount", totalamount, entryCurrentRowIndex);
            model.setValue("taxamount", taxAmount, entryCurrentRowIndex);
            model.setValue("notaxamount", notaxAmount, entryCurrentRowIndex);
        }
    }

    private Date getDate(Object dateObj) {
        if (dateObj == null) {
            return null;
        }
        try {
            // Parses the value's string form with the short date format, so a Date object works
            // only if its toString matches that format. A null value returns null, and any parse
            // failure becomes KDBizException.
            return DateUtil.getShortDate().parse(dateObj.toString());
        } catch (Exception exception) {
            throw new KDBizException(ResManager.loadKDString("日期转换错误", "FaPurcharseBillEditPlugin_3", "formplugin", new Object[0]));
        }
    }


}
