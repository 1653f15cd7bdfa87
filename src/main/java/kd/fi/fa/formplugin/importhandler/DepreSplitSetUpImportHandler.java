/*
 * Validates rows of a depreciation split setup import and then fills the form model from a
 * validated row. beforeImportCheckData runs on the raw source maps. It checks, in order: the
 * accounting org and the user's permission on it, the optional depreciation use, the asset book,
 * the optional begin period, the real card, each allocation entry, and the percentage total. It
 * also rewrites the card and period maps so the import resolves them by id. setSourceDataToModel
 * runs later on the loaded model. It re-reads the same asset book, rejects a duplicate setup,
 * fills the header, then rebuilds each entry's dimension sub-rows and a summary message.
 * Permission org ids and allowed dimension ids are cached as comma-joined strings in the "fa" app
 * cache.
 */
package kd.fi.fa.formplugin.importhandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaDepreSplitUtil;

/**
 * 折旧分摊设置导入处理器。
 */
public class DepreSplitSetUpImportHandler {
    /**
     * Every check method returns a map whose ERRMSG entry is seeded with an empty string and
     * replaced by a message on failure. The other key constants below name the entries that carry
     * the objects those checks load.
     */
    public static final String ERRMSG = "errMsg";
    public static final String ASSETBOOKKEY= "assetbookKey";
    public static final String ORGKEY = "orgKey";
    public static final String REALCARDKEY = "realCardKey";
    public static final String PERCENTKEY = "percentKey";
    /**
     * Prefix on a dimension code in the import text that routes the value lookup to assistant data
     * rather than to the dimension's value-source entity. The code strips it with substring(3),
     * which matches its three characters.
     */
    public static final String FLAG_ASSISTANT = "[2]";
    public static final String ENTITY_DEPREUSE = "fa_depreuse";
    public static final String DEPREUSEKEY = "depreUseKey";
    public static final String ENTITY_ASSTACTTYPE = "bd_asstacttype";
    public static final String ENTITY_BOSORG = "bos_org";
    public static final String ENTITY_ORG_DUTY = "bos_org_duty";
    public static final String ENTITY_PERIOD = "bd_period";
    public static final String ENTITY_ASSISTANTDATADETAIL = "bos_assistantdata_detail";
    public static final String PERIODKEY = "periodKey";
    public static final String ASSTACTTYPE = "asstacttype";
    //核算维度缓存
    public static final String LESSCACHE_FAVALIDDIMKEY = "fi-fa-depresplitsetupdim";
    /**
     * Prefix of the cache key built in getAssTypeFilter as prefix + "-" + org id + "|" +
     * depreciation use id.
     */
    public static final String KEY_FAVALIDDIMKEY = "fi-fa-depresplitsetupdim-value";
    public static final String LESSCACHE_ORGPERMNKEY = "fi-fa-orgperm";
    /**
     * Prefix of the cache key built in checkOrg by appending the page id and the org number, so
     * each page and org pair caches its own permission list.
     */
    public static final String KEY_ORGPERMISSSIONKEY = "fi-fa-orgperm-value-";
    public static final String BOS_COSTCENTER = "bos_costcenter";


    /**
     * Runs each check in sequence; the first failing one sets the cancel message and the cancel
     * flag and returns at once, so later checks never run for that row. The order is required: the
     * asset book lookup needs the org id and the depreciation use, and the period check needs the
     * book's period type and current period.
     */
    public void beforeImportCheckData(String pageId, BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        Object inputOrg = sourceData.get("createorg");
        if (null == inputOrg) {
            e.setCancelMessage(ResManager.loadKDString("核算组织不能为空，请检查","DepreSplitSetUpImportHandler_0",
                    "fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }
        // getNumber casts the createorg value to a map and reads its "number" entry; the null
        // check above guarantees the value exists.
        String orgNumber = getNumber(sourceData, "createorg");
        Map<String, Object> orgErrMap = checkOrg(pageId, orgNumber,e);
        // checkOrg always puts an ERRMSG entry, so toString has a value even when no error
        // occurred.
        String orgErrStr = orgErrMap.get(ERRMSG).toString();
        if (StringUtils.isNotEmpty(orgErrStr)) {
            e.setCancelMessage(orgErrStr);
            e.setCancel(true);
            return;
        }
        // ORGKEY is only read here after ERRMSG came back empty, which means the org was found and
        // is in the permitted list.
        DynamicObject org = (DynamicObject) orgErrMap.get(ORGKEY);
        Object orgPK = org.get("id");
        // The depreciation use is optional; when it is missing, checkAsseBook falls back to the
        // org's main book.
        Object objSourceDepreUse = sourceData.get("depreuse");
        Object objDrepreUse;
        if (null != objSourceDepreUse) {
            String depreuseNumber = (String) ((Map) objSourceDepreUse).get("number");
            Map<String, Object> drepreUseMap = checkDepreUse(depreuseNumber);
            String drepreUseErr = drepreUseMap.get(ERRMSG).toString();
            if (StringUtils.isNotEmpty(drepreUseErr)){
                e.setCancelMessage(drepreUseErr);
                e.setCancel(true);
                return;
            }
            objDrepreUse = drepreUseMap.get(DEPREUSEKEY);

        } else {
            objDrepreUse = null;
        }

        Map<String,Object> asseBookErrMap = checkAsseBook(orgPK, objDrepreUse);
        String errStr = asseBookErrMap.get(ERRMSG).toString();
        if (StringUtils.isNotEmpty(errStr)){
            e.setCancelMessage(errStr);
            e.setCancel(true);
            return;
        }
        Object objSourcePeriod = sourceData.get("beginperiod");
        // A begin period is accepted only together with a depreciation use. When neither is given,
        // no period check runs here and setVourcherDataToModel later takes the book's current
        // period.
        if (null == objDrepreUse && null != objSourcePeriod) {
            e.setCancelMessage(ResManager.loadKDString("折旧用途不能为空，请检查",
                    "DepreSplitSetUpImportHandler_1","fi-fa-formplugin"));
            e.setCancel(true);
            return;
        } else if (null != objDrepreUse && null != objSourcePeriod) {
            String periodName = (String) ((Map) objSourcePeriod).get("name");
            DynamicObject dyAsstBook = (DynamicObject) asseBookErrMap.get(ASSETBOOKKEY);
            // The period type and current period come from the book chosen above, so the named
            // period is matched within that book's calendar.
            Long periodTypeId = dyAsstBook.getLong(Fa.dot("periodtype","id"));
            String curPeriod = dyAsstBook.getString("curperiod.number");
            Map<String, Object> periodErrMap = checkPeriodNum(periodName, curPeriod, periodTypeId);
            String periodErr = periodErrMap.get(ERRMSG).toString();
            if (StringUtils.isNotEmpty(periodErr)) {
                e.setCancelMessage(periodErr);
                e.setCancel(true);
                return;
            }
            DynamicObject dyPeriod = (DynamicObject) periodErrMap.get(PERIODKEY);
            // Replaces the name-based period reference with the resolved id and switches
            // importprop to "id", so the import binds this exact period instead of matching by
            // name again.
            Map<String, Object> sourcePeriodMap = (Map) objSourcePeriod;
            sourcePeriodMap.put("id", dyPeriod.get("id"));
            sourcePeriodMap.put("importprop", "id");

        }


        Object objRealCard = sourceData.get("realcard");

        if (null == objRealCard) {
            e.setCancelMessage(ResManager.loadKDString("实物卡片编号不能为空，请检查",
                    "DepreSplitSetUpImportHandler_2","fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }
        String realCardNumber = (String) ((Map) objRealCard).get("number");
        Long orgid = org.getLong("id");
        // Taken from the book rather than from the input, so when no depreciation use was imported
        // this is the main book's use. It scopes the allowed-dimension check in each entry.
        Long depreuseId = ((DynamicObject) asseBookErrMap.get(ASSETBOOKKEY)).getLong("depreuse_id");
        Map<String, Object> asseMap = checkAssetnum(realCardNumber, orgid);
        String asseErr = asseMap.get(ERRMSG).toString();
        if (StringUtils.isNotEmpty(asseErr)) {
            e.setCancelMessage(asseErr);
            e.setCancel(true);
            return;
        }
        DynamicObject dyRealCard = (DynamicObject) asseMap.get(REALCARDKEY);
        // Same rewrite as the period: the card map gets the resolved id and importprop "id".
        Map<String, Object> realCardMap = (Map) objRealCard;
        realCardMap.put("id", dyRealCard.get("id"));
        realCardMap.put("importprop", "id");
        Object inputAssentries = sourceData.get("assentry");
        if (null == inputAssentries) {
            e.setCancelMessage(ResManager.loadKDString("折旧分摊详情不能为空，请检查",
                    "DepreSplitSetUpImportHandler_3","fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }
        List<Map<String, Object>> assertEntries = (List) inputAssentries;
        String assType = "";
        String orgduty = "";
        String percent = "";
        // Collects only the percentages that checkPercent accepted. Any rejected value cancels the
        // import before the sum below is reached.
        List<BigDecimal> percentList = new ArrayList<>();
        // Each entry's mandatory fields are checked for presence first, then its dimension text,
        // org duty and percentage are validated against stored data. The whole import is cancelled
        // at the first failing entry.
        for (Map<String, Object> assertMap : assertEntries) {
          Object inputAssinfoImport = assertMap.get("assinfoimport");
          if (null == inputAssinfoImport) {
              e.setCancelMessage(ResManager.loadKDString("横表组合信息(引入)不能为空，请检查",
                      "DepreSplitSetUpImportHandler_4","fi-fa-formplugin"));
              e.setCancel(true);
              return;
          }
          assType = inputAssinfoImport.toString();
          Object inputOrgduty = assertMap.get("orgduty");
          if (null == inputOrgduty) {
              e.setCancelMessage(ResManager.loadKDString("部门属性不能为空，请检查",
                      "DepreSplitSetUpImportHandler_5","fi-fa-formplugin"));
              e.setCancel(true);
              return;
          }
          orgduty = getNumber(assertMap, "orgduty");
          Object inputPercent = assertMap.get("percent");
          if (null == inputPercent) {
              e.setCancelMessage(ResManager.loadKDString("分摊比例不能为空，请检查",
                      "DepreSplitSetUpImportHandler_6","fi-fa-formplugin"));
              e.setCancel(true);
              return;
          }
          percent = inputPercent.toString();

          // Passes the org and the book's depreciation use, so the dimension codes are checked
          // both for existence and against the dimensions allowed for that org and use.
          Map<String, Object> assetDim = checkAssetDims(assType, orgid, depreuseId);
          String assetDimError = assetDim.get(ERRMSG).toString();

          if (StringUtils.isNotEmpty(assetDimError)) {
              e.setCancelMessage(assetDimError);
              e.setCancel(true);
              return;
          }

          String dutyErr = checkOrgDuty(orgduty);
          if (StringUtils.isNotEmpty(dutyErr)) {
                 e.setCancelMessage(dutyErr);
                 e.setCancel(true);
                 return;
          }
          String percentErr = checkPercent(percent,percentList);
          if (StringUtils.isNotEmpty(percentErr)) {
                 e.setCancelMessage(percentErr);
                 e.setCancel(true);
                 return;
          }
        }

        //同一核算组织的实物卡片分摊比例之和必须等于100%
        BigDecimal total = BigDecimal.ZERO;
        // BigDecimal.compareTo ignores scale, so "100.00" equals "100". For example, 60 and 40
        // pass, while 60 and 30 give 90 and cancel the import.
        BigDecimal bgMaxPercent = new BigDecimal("100");
        for (BigDecimal bgPercent : percentList) {
            total = total.add(bgPercent);
        }
        if (total.compareTo(bgMaxPercent) != 0) {
            e.setCancelMessage(ResManager.loadKDString("同一核算组织的实物卡片分摊比例之和必须等于100%，请检查",
                    "DepreSplitSetUpImportHandler_7","fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }
    }

    /**
     * Entry point after the row has been loaded into the model; it relies on beforeImportCheckData
     * having already resolved the card and period ids.
     */
    public void setSourceDataToModel(IDataModel model,IFormView view) {
        setVourcherDataToModel(model,view);
    }

    /**
     * Reloads the asset book with the same org and use-or-main-book filter as checkAsseBook, so
     * the book used here matches the one validated. Next it fixes the begin period and rejects a
     * duplicate, then writes the header. Entries are filled last because they read the createorg
     * id set on the model.
     */
    private void setVourcherDataToModel(IDataModel model,IFormView view){
        DynamicObject org = (DynamicObject) model.getValue("createorg");
        DynamicObject mdyRealCard = (DynamicObject) model.getValue("realcard");
        Object objDepreUse = model.getValue("depreuse");
        QFilter otherFilter;
        if (null != objDepreUse) {
            DynamicObject dyDrepreUse = (DynamicObject) objDepreUse;
            otherFilter = new QFilter("depreuse", "=", dyDrepreUse.getPkValue());
        } else {
            otherFilter = new QFilter("ismainbook", "=", true);
        }

        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
        QFilter[] filters = {orgFilter, otherFilter};
        String assetBookFields = Fa.join(",","curperiod","periodtype","depreuse","status",Fa.dot("periodtype","id"));
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook",
                assetBookFields, filters);
        DynamicObject dyPeriod;
        // An imported period is looked up again by name within the book's period type, as
        // checkPeriodNum does. Without one, the book's current period becomes the begin period.
        Object objPeriod = model.getValue("beginperiod");
        if (null != objPeriod) {
            DynamicObject dyTempPeriod = (DynamicObject) objPeriod;
            String namePeriod = dyTempPeriod.getString("name");
            Long periodTypeId = assetBook.getLong(Fa.dot("periodtype","id"));
            QFilter nameFilter = new QFilter("name","=", namePeriod);
            QFilter periodTypeFilter = new QFilter("periodtype","=", periodTypeId);
            QFilter[] periodFilters = {nameFilter, periodTypeFilter};
            dyPeriod = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_PERIOD, "id,name,number",
                    periodFilters);
        } else {
            dyPeriod = assetBook.getDynamicObject("curperiod");
        }

        // The duplicate check only applies to an entity not loaded from the database, i.e. a new
        // record; an existing record being overwritten skips it.
        boolean fromDb = model.getDataEntity().getDataEntityState().getFromDatabase();
        if (!fromDb) {
            // A setup with the same depreciation use, begin period and real card already existing
            // makes the row fail with an exception naming the card's billno.
            boolean exists = QueryServiceHelper.exists("fa_depresplitsetup",
                    new QFilter[]{
                            new QFilter("depreuse", "=", assetBook.getDynamicObject("depreuse").getPkValue()),
                            new QFilter("beginperiod", "=", dyPeriod.getPkValue()),
                            new QFilter("realcard", "=", mdyRealCard.getPkValue())
                    }
            );
            if (exists) {
                throw new KDBizException(String.format(ResManager.loadKDString("卡片编号%s已存在当期分摊配置，请检查",
                        "DepreSplitSetUpImportHandler_8","fi-fa-formplugin"),
                        mdyRealCard.getString("billno")));
            }
        }

        // The end period is a new period object carrying only this fixed id; it is not loaded from
        // the period table.
        DynamicObject dyEndPeriod = BusinessDataServiceHelper.newDynamicObject(ENTITY_PERIOD);
        dyEndPeriod.set("id", 99999999999L);
        // All header values are written inside one beginInit/endInit block, applied as
        // initialization of the model.
        model.beginInit();
        model.setValue("org", org);
        model.setValue("status", "A");
        model.setValue("ctrlstrategy", "7");
        model.setValue("enable", "1");
        model.setValue("creator", ContextUtil.getUserId());
        // The depreciation use always comes from the book, so a setup imported without one gets
        // the main book's use.
        model.setValue("depreuse", assetBook.getDynamicObject("depreuse"));

        model.setValue("beginperiod", dyPeriod);
        model.setValue("endperiod", dyEndPeriod);
        // Number and name of the setup are copied from the real card's number and asset name.
        model.setValue("number", mdyRealCard.getString("number"));
        model.setValue("name", mdyRealCard.getString("assetname"));
        model.setValue("realcard", mdyRealCard);
        model.endInit();
        setEntryDataToModel(model);

    }

    /**
     * Works in two passes over the entries. The first gathers every dimension code (prefix
     * removed) to load all dimension types in one cached query and rebuild the asstypes
     * collection. The second resolves each entry's values, rebuilds its sub-rows and assinfo text,
     * and appends to a summary message written to "msg".
     */
    private void setEntryDataToModel(IDataModel model) {
        DynamicObjectCollection assEntrys = (DynamicObjectCollection) model.getValue("assentry");
        String assinfo = "";
        String deptName = "";
        String percent = "";
        String asstNumber = "";
        String subDimNumber = "";
        String dimTableName = "";
        Set<String> dimSet = new HashSet<>();
        StringBuilder sbMsg = new StringBuilder();
        for (DynamicObject assertEntry : assEntrys) {
            assinfo = assertEntry.getString("assinfoimport");
            // The entry text has the form "code:value,code:value". For "[2]X:01,Y:02" this
            // collects the codes X and Y.
            String[] dimArray = assinfo.split(",");
            for (String dimStr : dimArray) {
                String[] subDimArray = dimStr.split(":");
                if (subDimArray[0].startsWith(FLAG_ASSISTANT)) {
                    subDimArray[0] = subDimArray[0].substring(3);
                }
                dimSet.add(subDimArray[0]);
            }
        }
        QFilter numberFilter  = new QFilter("number","in", dimSet);
        // Keyed by the dimension type's primary key; each key is also stored as fbasedataid_id in
        // the rebuilt asstypes rows.
        Map<Object, DynamicObject> dyAssetTypeMap = BusinessDataServiceHelper.loadFromCache(ENTITY_ASSTACTTYPE,
                "id,number,name,valuetype,valuesource,assistanttype",
                new QFilter[]{numberFilter});
        Map<String,String> dyNumberTableMap = new HashMap<>();
        Map<String,String> dyNumberDimNameMap = new HashMap<>();
        DynamicObjectCollection assTypeCols = (DynamicObjectCollection) model.getValue("asstypes");
        // asstypes is cleared and refilled, so it ends up holding exactly the dimension types
        // referenced by the current entries.
        assTypeCols.clear();

        DynamicObjectType objType = assTypeCols.getDynamicObjectType();
        for (Map.Entry<Object, DynamicObject> entry : dyAssetTypeMap.entrySet()) {
            DynamicObject assTypeRow = new DynamicObject(objType);
            assTypeRow.set("fbasedataid",entry.getValue());
            assTypeRow.set("fbasedataid_id",entry.getKey());
            assTypeCols.add(assTypeRow);
            DynamicObject dyCurAssetType = entry.getValue();
            DynamicObject dyAssistant = dyCurAssetType.getDynamicObject("assistanttype");
            // The table map holds, per dimension code, either the assistant group id (when the
            // type has an assistant type) or the number of the value-source entity to query. The
            // name map holds the matching display name used in the message.
            if (null != dyAssistant) {
                dyNumberTableMap.put(dyCurAssetType.getString("number"), dyAssistant.getString("id"));
                dyNumberDimNameMap.put(dyCurAssetType.getString("number"),dyCurAssetType.getString("assistanttype.name"));
            } else {
                DynamicObject dySubDim = dyCurAssetType.getDynamicObject("valuesource");
                String subDimTable = dySubDim.getString("number");
                dyNumberTableMap.put(dyCurAssetType.getString("number"), subDimTable);
                dyNumberDimNameMap.put(dyCurAssetType.getString("number"),dyCurAssetType.getString("valuesource.name"));
            }
        }
        //获取分摊比例精度字段
        Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
        DecimalProp percentProp = (DecimalProp)allFields.get("percent");
        // The stored percentage is rounded half-up to this field scale for the message. For
        // example, with scale 2, 33.335 shows as "33.34".
        int percentScale = percentProp.getScale();

       for (DynamicObject assertEntry : assEntrys) {
            StringBuilder sbAssInfo = new StringBuilder();
            percent = assertEntry.getBigDecimal("percent").setScale(percentScale, RoundingMode.HALF_UP).toString();
            deptName = assertEntry.getDynamicObject("orgduty").getString("name");
            // Each entry contributes "DeptName 60.00% DimName-ValueName/DimName-ValueName;". For
            // two entries that gives "A 60.00% X-v;B 40.00% X-w;", and the final ";" is removed at
            // the end.
            sbMsg.append(deptName).append(' ').append(percent).append("% ");
            DynamicObjectCollection subAssertEntries = assertEntry.getDynamicObjectCollection("asssubentry");
            // Sub-rows are cleared first, so re-running on the same model does not duplicate them.
            subAssertEntries.clear();
            DynamicObjectType subDimType = subAssertEntries.getDynamicObjectType();

            assinfo = assertEntry.getString("assinfoimport");
            String [] dimArray = assinfo.split(",");
            int flagIndex = 1;
            // Used to restrict non-assistant value lookups to base data usable by the accounting
            // org.
            long orgId = (Long) model.getValue(Fa.id("createorg"));
            for (String dimStr : dimArray) {
                String[] subDimArray = dimStr.split(":");
                asstNumber =  subDimArray[0];
                subDimNumber = subDimArray[1];
                DynamicObject dyDimInfo;
                QFilter numFilter = new QFilter("number", "=", subDimNumber);
                // Assistant codes resolve their value inside the assistant group whose id is
                // stored in the table map. In that branch dimTableName holds the group id, so a
                // sub-row's asstype carries a group id for assistant dimensions and an entity
                // number for the others.
                if (asstNumber.startsWith(FLAG_ASSISTANT)) {
                    asstNumber = asstNumber.substring(3);
                    String groupIdStr = dyNumberTableMap.get(asstNumber);
                    QFilter assisFilter = new QFilter("group", "=", Long.parseLong(groupIdStr));
                    dimTableName = dyNumberTableMap.get(asstNumber);
                    dyDimInfo = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ASSISTANTDATADETAIL,
                            "id,name", new QFilter[]{numFilter, assisFilter});
                } else {
                    dimTableName =  dyNumberTableMap.get(asstNumber);
                    // getBaseDataFilter limits the lookup to values the org is allowed to use, so
                    // a value that exists but is not shared with the org is not found.
                    dyDimInfo = BusinessDataServiceHelper.loadSingleFromCache(dimTableName, "id,name",
                            new QFilter[]{numFilter, BaseDataServiceHelper.getBaseDataFilter(dimTableName, orgId)});
                }
                // A missing value throws instead of cancelling, which fails the row after the
                // header was already written to the model.
                if(dyDimInfo == null){
                    String errorInfo = ResManager.loadKDString("未查询到有权限使用的编码为[%s]的分摊维度值，请检查是否填写有误。", "DepreSplitSetUpImportHandler_25",
                            "fi-fa-formplugin");
                    throw new KDBizException(String.format(errorInfo,subDimNumber));
                }
                DynamicObject dySubEntry = new DynamicObject(subDimType);
                dySubEntry.set("asstype", dimTableName);
                dySubEntry.set("assid", dyDimInfo.getPkValue());
                // Sequence numbers follow insertion order: 1, 2, 3 for a row with three
                // dimensions.
                dySubEntry.set("seq", subAssertEntries.size() + 1);
                subAssertEntries.add(dySubEntry);
                String nameProp = "name";

                // For base data types the display field is the type's declared name property;
                // otherwise "name" is read.
                DynamicObjectType dynamicObjectType = dyDimInfo.getDynamicObjectType();
                if(dynamicObjectType instanceof BasedataEntityType){
                    BasedataEntityType entityType = (BasedataEntityType)dynamicObjectType;
                    nameProp = entityType.getNameProperty();
                }

                sbMsg.append(dyNumberDimNameMap.get(asstNumber)).append('-').append(dyDimInfo.getString(nameProp));
                // Puts "/" between dimensions but not after the last one. With three dimensions,
                // "/" follows the first and second only.
                if (flagIndex < dimArray.length) {
                    sbMsg.append("/");
                }

                // Builds assinfo as "table|id;table|id"; the trailing ";" is trimmed after the
                // loop.
                sbAssInfo.append(dimTableName).append('|').append(dyDimInfo.getPkValue()).append(';');

                flagIndex++;
            }
            sbMsg.append(";");
            if (sbAssInfo.length() > 0) {
                sbAssInfo.deleteCharAt(sbAssInfo.length() - 1);
            }
            assertEntry.set("assinfo",sbAssInfo.toString());
       }
       // Drops the final ";" so the message ends with the last entry's text.
       if (sbMsg.length() > 0) {
           sbMsg.deleteCharAt(sbMsg.length() - 1);
       }
       model.beginInit();
       model.setValue("msg",sbMsg.toString());
       model.endInit();
    }
    /**
     * Finds an org by number with status C, then checks that its id is in the user's permitted org
     * list. The list is cached per page and org number; on a miss it is computed through
     * FaPermissionUtils and stored comma-joined. ORGKEY is set even when the permission message is
     * set, but the caller stops on any message.
     */
    private Map<String, Object> checkOrg(String pageId, String orgNumber,BeforeImportDataEventArgs e) {
        Map<String, Object> result = new HashMap<>();
        result.put(ERRMSG, "");
        QFilter[] filters = {new QFilter("number", "=", orgNumber),
                new QFilter("status", "=", BillStatus.C)};
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BOSORG, "id", filters);
        if (org == null) {
            result.put(ERRMSG, ResManager.loadKDString("核算组织不存在","DepreSplitSetUpImportHandler_9",
                    "fi-fa-formplugin"));
            return result;
        }

        //判断核算组织是否有权限
        String cacheKey = KEY_ORGPERMISSSIONKEY + ((BillModel)e.getSource()).getPageId() + orgNumber;
        IAppCache lessCache = AppCache.get("fa");
        String cacheValue = lessCache.get(cacheKey,String.class);
        List<Long> orgIds = new ArrayList<>();
        // An empty or missing cached value triggers a fresh permission query that refills the
        // cache.
        if (StringUtils.isEmpty(cacheValue)) {
            orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(pageId, "fa_depresplitsetup", "47156aff000000ac");
            cacheValue = Fa.join(orgIds,",");
            lessCache.put(cacheKey,cacheValue);
        } else {
            String[] caValues = cacheValue.split(",");
            // Cached ids are parsed back to Long so that contains compares them with
            // org.getLong("id"); comparing strings against a Long would never match.
            orgIds = Arrays.asList(caValues).stream().map(p -> Long.parseLong(p)).collect(Collectors.toList());
        }
        if (!orgIds.contains(org.getLong("id"))) {
            result.put(ERRMSG,
                    ResManager.loadKDString("核算组织没有权限","DepreSplitSetUpImportHandler_10",
                    "fi-fa-formplugin"));
        }
        result.put(ORGKEY, org);
        return result;
    }

    /**
     * An empty or null number is not an error: DEPREUSEKEY is set to null so the book falls back
     * to the main book. A non-empty number must match an existing depreciation use.
     */
    private Map<String, Object> checkDepreUse(String depreUseNumber) {
        Map<String, Object> result = new HashMap<>();
        result.put(ERRMSG, "");
        if (StringUtils.isNotEmpty(depreUseNumber)) {
            QFilter filter = new QFilter("number", "=", depreUseNumber);
            String selectFields = Fa.join(",", "id", "number,name");
            DynamicObject dyDepreUse = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_DEPREUSE, selectFields,
                    new QFilter[]{filter});
            if (dyDepreUse == null) {
                result.put(ERRMSG, String.format(ResManager.loadKDString("编码%s的折旧用途不存在，请检查",
                        "DepreSplitSetUpImportHandler_11","fi-fa-formplugin"),
                        depreUseNumber));
                return result;
            }
            result.put(DEPREUSEKEY, dyDepreUse);
        } else {
            result.put(DEPREUSEKEY,null);
        }
        return result;
    }

    /**
     * Chooses the book by org plus either the given depreciation use or the main-book flag.
     * setVourcherDataToModel repeats this filter, so both must be changed together.
     */
    private Map<String, Object> checkAsseBook(Object orgPK, Object objDrepreUse){
        Map<String,Object> result = new HashMap<>();
        result.put(ERRMSG, "");
        QFilter orgFilter = new QFilter("org", "=", orgPK);
        QFilter otherFilter;
        if (objDrepreUse != null) {
            DynamicObject dyDrepreUse = (DynamicObject) objDrepreUse;
            otherFilter = new QFilter("depreuse", "=", dyDrepreUse.getPkValue());
        } else {
            otherFilter = new QFilter("ismainbook", "=", true);
        }
        QFilter[] filters = {orgFilter, otherFilter};
        String fields = Fa.join(",","curperiod","periodtype","depreuse","status",Fa.dot("periodtype","id"));
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", fields, filters);
        if (assetBook == null) {
            result.put(ERRMSG, ResManager.loadKDString("账簿不存在","DepreSplitSetUpImportHandler_12",
                    "fi-fa-formplugin"));
            return result;
        }
        result.put(ASSETBOOKKEY,assetBook);
        return result;
    }

    /**
     * Finds the period by name within the book's period type and rejects it if its number is below
     * the book's current period number. Both numbers are parsed as Long, so they must be numeric
     * strings. For example, input number 5 against current 7 fails, while 7 or 9 pass. PERIODKEY
     * stays null on any failure.
     */
    private Map<String, Object>  checkPeriodNum(String inputName, String curNumber, Long periodTypeId) {
        Map<String,Object> result = new HashMap<>();
        result.put(ERRMSG,"");
        result.put(PERIODKEY, null);
        QFilter nameFilter = new QFilter("name","=", inputName);
        QFilter periodTypeFilter = new QFilter("periodtype","=", periodTypeId);
        QFilter[] filters = {nameFilter, periodTypeFilter};
        DynamicObject dyPeriod = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_PERIOD,
                "id,number", filters);
        if (null == dyPeriod) {
            result.put(ERRMSG, String.format(ResManager.loadKDString("名称%s的会计期间不存在，请检查",
                    "DepreSplitSetUpImportHandler_13","fi-fa-formplugin"),inputName));
        } else {
            Long inputNumberL = dyPeriod.getLong("number");
            Long curNumberL = Long.valueOf(curNumber);
            if (inputNumberL < curNumberL) {
                result.put(ERRMSG, String.format(ResManager.loadKDString("名称%s的会计期间不在生效期间内，请检查",
                        "DepreSplitSetUpImportHandler_14","fi-fa-formplugin"),inputName));
                return  result;
            }
            result.put(PERIODKEY,dyPeriod);
        }
        return result;
    }

    /**
     * Looks up the real card by number inside the given org. The not-found message shows the org
     * id, not its number, and ends with a line break.
     */
    private Map<String, Object>  checkAssetnum(String number, Long orgid){
        Map<String, Object> result = new HashMap<>();
        StringBuilder checkErrSB = new StringBuilder();
        QFilter orgFilter = new QFilter("org", "=",orgid);
        QFilter billNoFilter = new QFilter("number", "=",number);
        orgFilter.and(billNoFilter);
        QFilter[] realCardfilters = orgFilter.toArray();
        //实物卡片 字段
        String realFields = Fa.join(",","number","assetname","headusedept","bizstatus","headuseperson","storeplace",
                "billstatus","org");
        DynamicObject realCard = BusinessDataServiceHelper.loadSingleFromCache("fa_card_real", realFields,
                realCardfilters);

        if (realCard == null) {
            checkErrSB.append(String.format(ResManager.loadKDString("核算组织 %1$s 下不存在资产编码为 %2$s 的实物卡片，请检查",
                    "DepreSplitSetUpImportHandler_15","fi-fa-formplugin"), orgid,number)).append("\r\n");
            result.put(ERRMSG, checkErrSB.toString());
            return result;
        }

        result.put(REALCARDKEY, realCard);
        result.put(ERRMSG, "");
        return result;
    }

    /**
     * Each comma-separated "code:value" item is checked for format and duplicate codes. Its
     * dimension type is looked up (types with valuetype "3" are not matched), then its value in
     * the assistant group or value-source entity. The result map holds ERRMSG plus each found type
     * keyed by its id string. Those ids are finally checked against the dimensions allowed for the
     * org and depreciation use.
     */
    private Map<String, Object> checkAssetDims(String number, Long orgid, Object depreusePk) {
        Map<String,Object> retMap = new HashMap<>();
        Set<String> assetTypeNumber = new HashSet<>();
        String error = "";
        String dimNumber = "";
        String selectFields = "id,number,name,valuesource,assistanttype";
        String[] assetTypes;
        // Text without a comma is treated as a single item.
        if(number.contains(",")) {
            assetTypes = number.trim().split(",");
        } else {
            assetTypes = new String[]{number};
        }
        retMap.put(ERRMSG, error);
        for (String item : assetTypes) {
            // The shared set makes a second item with the same code fail as a duplicate.
            error = checkAssetTypeFormat(item,assetTypeNumber);
            if (StringUtils.isNotEmpty(error)) {
                retMap.put(ERRMSG, error);
                return retMap;
            }
            String[] subAssertType = item.split(":");
            boolean isAssistantType = false;
            dimNumber = subAssertType[0];
            if(dimNumber.startsWith(FLAG_ASSISTANT)) {
                dimNumber = dimNumber.substring(3);
                isAssistantType = true;
            }
            QFilter dimFilter = new QFilter("number","=", dimNumber);
            QFilter vtFilter = new QFilter("valuetype","!=", "3");
            DynamicObject dyAssetType = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ASSTACTTYPE,
                    selectFields, new QFilter[]{dimFilter, vtFilter});
            if (dyAssetType == null) {
                retMap.put(ERRMSG, String.format(ResManager.loadKDString("未查询到编码为%s的核算维度，请检查",
                        "DepreSplitSetUpImportHandler_16","fi-fa-formplugin"),subAssertType[0]));
                return retMap;
            }
            // subAssertType has exactly two parts here because checkAssetTypeFormat rejected every
            // other shape.
            QFilter sumDimFilter = new QFilter("number","=", subAssertType[1]);
            DynamicObject dySubDimTable;
            if (isAssistantType) {
                // A dimension of another kind written with the assistant prefix has no assistant
                // type, so its value is not found.
                DynamicObject dySubDim = dyAssetType.getDynamicObject("assistanttype");
                QFilter assisFilter = new QFilter("group", "=", dySubDim == null ? null : dySubDim.getPkValue());
                dySubDimTable = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ASSISTANTDATADETAIL, "id",
                        new QFilter[]{sumDimFilter, assisFilter});
            } else {
                // An assistant-type dimension written without its prefix has no value source, so
                // its value is not found.
                DynamicObject dySubDim = dyAssetType.getDynamicObject("valuesource");
                String subDimTable = dySubDim == null ? null : dySubDim.getString("number");
                dySubDimTable = subDimTable == null ? null : BusinessDataServiceHelper.loadSingleFromCache(subDimTable, "id",
                        new QFilter[]{sumDimFilter});

                //成本中心在部门不共享时只允许使用当前核算组织的成本中心
                if (BOS_COSTCENTER.equals(subDimTable)) {
                    // When departments are not shared, the cost center must belong to the current
                    // accounting org. A mismatch stores its own message, and the generic not-found
                    // message below is then skipped because ERRMSG is no longer empty.
                    boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharingByOrgId(orgid);
                    if(!departSharing) {
                        QFilter costCenterFilter = new QFilter("accountorg","=", orgid);
                        dySubDimTable = BusinessDataServiceHelper.loadSingleFromCache(subDimTable, "id",
                                new QFilter[]{sumDimFilter,costCenterFilter});
                        if(null == dySubDimTable) {
                            retMap.put(ERRMSG,
                                    String.format(ResManager.loadKDString("编码为%s的成本中心不是当前核算组织可用的成本中心,请检查",
                                            "DepreSplitSetUpImportHandler_24","fi-fa-formplugin"),subAssertType[1]));
                        }
                    }
                }
            }
            if(null == dySubDimTable && StringUtils.isEmpty((String) retMap.get(ERRMSG))) {
                retMap.put(ERRMSG, String.format(ResManager.loadKDString("未查询到编码为%s的子核算维度，请检查",
                        "DepreSplitSetUpImportHandler_17","fi-fa-formplugin"),subAssertType[1]));
                return retMap;
            }
            // Keyed by the type's id string so the loop below can compare it directly with the
            // allowed id set.
            retMap.put(dyAssetType.getString("id"),dyAssetType);
        }

        //判断选中的核算维度是否在可用的核算维度中
        Set<String> itemSet = getAssTypeFilter(orgid, depreusePk);

        Set<Map.Entry<String, Object>> entries = retMap.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            // ERRMSG shares the map with the dimension entries and is skipped so that only
            // dimension ids are checked.
            if (ERRMSG.equals(next.getKey())) {
                continue;
            }
            if (!itemSet.contains(next.getKey())) {
                DynamicObject  dyAssertType = (DynamicObject)retMap.get(next.getKey());
                String name = dyAssertType.getString("name");
                String code = dyAssertType.getString("number");
                retMap.put(ERRMSG, String.format(ResManager.loadKDString(
                        "会计科目中未查询到名称为%1$s，编码为%2$s的可使用核算维度，请检查。",
                        "DepreSplitSetUpImportHandler_18","fi-fa-formplugin"), name, code));
                return retMap;
            }
        }
        return retMap;
    }

    /**
     * An item passes only if it contains ":" and splits into exactly two parts. "A:1" passes;
     * "A:1:2" and "A:" fail, since split drops the trailing empty part. The code part including
     * any prefix is the duplicate key, so "[2]A:1" and "A:2" do not collide. A passing code is
     * added to the set.
     */
    private String checkAssetTypeFormat(String number, Set<String> assetTypeNumber) {
        StringBuilder checkErrSB = new StringBuilder();
        String formatError = ResManager.loadKDString("折旧分摊维度数据格式错误，请按照给定格式填充",
                "DepreSplitSetUpImportHandler_19","fi-fa-formplugin");
        String repeatError = ResManager.loadKDString("折旧分摊维度编码重复，请检查",
                "DepreSplitSetUpImportHandler_20","fi-fa-formplugin");
        if (!number.contains(":")) {

            return checkErrSB.append(formatError).append("\r\n").toString();
        }
        String[] subAssetTypes = number.split(":");
        if (subAssetTypes == null || subAssetTypes.length != 2) {
            return checkErrSB.append(formatError).append("\r\n").toString();
        }
        if (assetTypeNumber.contains(subAssetTypes[0])) {
            return checkErrSB.append(repeatError).append("\r\n").toString();
        }
        assetTypeNumber.add(subAssetTypes[0]);
        return "";
    }

    /**
     * Returns the ids of dimension types allowed for the org, cached per org and depreciation use.
     * The query filter from FaDepreSplitUtil depends only on orgPk; depreusePk only separates
     * cache entries.
     */
    private Set<String> getAssTypeFilter(long orgPk, Object  depreusePk){
        IAppCache lessCache = AppCache.get("fa");
        String cackeKey = KEY_FAVALIDDIMKEY + "-" + orgPk + "|" + depreusePk;
        String cacheValues = lessCache.get(cackeKey,String.class);
        Set<String> allItems;
        if (StringUtils.isEmpty(cacheValues)) {
            List<QFilter> assTypeFilter = FaDepreSplitUtil.getAssTypeFilter(orgPk);
            DynamicObjectCollection assType = QueryServiceHelper.query(ENTITY_ASSTACTTYPE, "id", assTypeFilter.
                    toArray(new QFilter[0]));
            // Ids are kept as strings so they match the string keys built in checkAssetDims.
            allItems = assType.stream().map(v -> v.getString("id")).collect(Collectors.toSet());
            String values = Fa.join(allItems,",");
            lessCache.put(cackeKey,values);
        } else {
            String[] caValues = cacheValues.split(",");
            allItems = new HashSet<>(Arrays.asList(caValues));
        }

        return  allItems;
    }
    /**
     * Only checks that an org duty with this number exists; an empty return means success.
     */
    private String checkOrgDuty(String number) {
        String error = "";
        QFilter numberFilter = new QFilter("number", "=",number);
        DynamicObject dyOrgDuty = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ORG_DUTY, "id",
                new QFilter[]{numberFilter});
        if (null == dyOrgDuty) {
            error = String.format(ResManager.loadKDString("编号为%s的部门属性不存在，请检查","DepreSplitSetUpImportHandler_21",
                    "fi-fa-formplugin"),number);
        }
        return error;
    }
    /**
     * Accepts percentages in the range greater than 0 up to and including 100. For example, 0 and
     * 100.5 are rejected and 100 is accepted. Only accepted values are added to the list. A
     * non-numeric string makes the BigDecimal constructor throw NumberFormatException.
     */
    private String checkPercent(String percent, List<BigDecimal> percentList) {
        String error = "";
        BigDecimal bgPercent = new BigDecimal(percent);
        BigDecimal bgMaxPercent = new BigDecimal("100");
        if ( bgPercent.compareTo(BigDecimal.ZERO) <= 0) {
            error = ResManager.loadKDString("分摊比例不能小于等于0，请检查","DepreSplitSetUpImportHandler_22",
                    "fi-fa-formplugin");
        } else if (bgPercent.compareTo(bgMaxPercent) > 0) {
            error = ResManager.loadKDString("分摊比例不能超过100，请检查","DepreSplitSetUpImportHandler_23",
                    "fi-fa-formplugin");
        } else {
            percentList.add(bgPercent);
        }
        return error;
    }

    private String getNumber(Map<String, Object> sourceData, String prop) {
        return getPropSimpleValue(sourceData, prop, "number");
    }
    /**
     * Expects the property value to be a map; the caller must have checked it is present, since a
     * missing value fails the cast chain.
     */
    private String getPropSimpleValue(Map<String, Object> sourceData, String prop, String property) {
        return (String) ((Map) sourceData.get(prop)).get(property);
    }
}
