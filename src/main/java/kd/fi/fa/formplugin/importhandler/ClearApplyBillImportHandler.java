/*
 * Checks one row of a clearance application import before it is saved, and cancels the row with a
 * message when a check fails. dataCheck runs the checks in order: the accounting org and asset org
 * are resolved in bos_org, then the delegation between them, the handler (defaulting to the
 * current user), the reduce change mode, and the main book's current period against the clear
 * date. Last, validCard checks the entry cards. Each step in dataCheck returns as soon as it has
 * reported an error, but validCard keeps going and can add several messages. setData2Model is a
 * separate call on a model that copies each entry card's unit into the entry.
 */
package kd.fi.fa.formplugin.importhandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.enums.changemode.ChangeModeTypeEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUserUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 清理申请引入校验
 */
public class ClearApplyBillImportHandler {
    /**
     * Used only by noteDate, to log a date that fails to parse.
     */
    private static final Log log = LogFactory.getLog(ClearApplyBillImportHandler.class);
    /**
     * 核算组织
     */
    private static final String ORG = "ORG";
    /**
     * 资产组织
     */
    private static final String ASSERT_UNIT = "ASSERT_UNIT";
    /**
     * 变动方式实体
     */
    private static final String FA_CHANGE_MODE = "fa_changemode";
    /**
     * 元素名称
     */
    private static final String NAME = "name";

    /**
     * Resource project for the ResManager.loadKDString lookups; the later-business message in
     * validCard uses "fi-fa-business" instead.
     */
    private static final String FORM_PLUGIN = "fi-fa-formplugin";


    public void dataCheck(BeforeImportDataEventArgs e) {
        // 组织
        JSONObject sourceData = new JSONObject(e.getSourceData());
        // getNumber returns an empty string when the row has no "org" key. The name is read
        // separately so that checkAndGetOrgId can compare it with the stored org name.
        String orgNumber = getNumber(sourceData, "org");
        JSONObject orgObj = sourceData.getJSONObject("org");
        // A null name skips the name comparison in checkAndGetOrgId.
        String orgName = orgObj == null ? null : orgObj.getString("name");
        Long orgId = checkAndGetOrgId(orgNumber, e, ORG, orgName);
        // A null id means checkAndGetOrgId has already added the cancel message, so the row stops
        // here.
        if (Objects.isNull(orgId)) {
            return;
        }
        // 资产组织
        JSONObject assertObj = sourceData.getJSONObject("assetunit");
        String assertName = assertObj == null ? null : assertObj.getString("name");
        String assertNumber = getNumber(sourceData, "assetunit");
        Long assertOrgId = checkAndGetOrgId(assertNumber, e, ASSERT_UNIT, assertName);
        if (Objects.isNull(assertOrgId)) {
            return;
        }
        // 核算组织与资产组织关系校验
        if(!validateOrgAndComputeOrg(orgId, assertOrgId, e)){
            return;
        }
        // 经办人
        JSONObject handlerPerson = sourceData.getJSONObject("handler");
        // With no handler in the row, the current user's number is written in. It is then read
        // back from sourceData so that checkPerson checks the same object the row now holds.
        if (Objects.isNull(handlerPerson)) {
            JSONObject jsonObject = new JSONObject();
            DynamicObject userById = FaUserUtils.getUserById(String.valueOf(ContextUtil.getUserId()));
            jsonObject.put("number",userById.getString("number"));
            sourceData.put("handler",jsonObject);
            // 变更数据
            handlerPerson = sourceData.getJSONObject("handler");
        }
        if (!checkPerson(e, handlerPerson)) {
            return;
        }
        // 清理方式
        JSONObject changeMode = sourceData.getJSONObject("changemode");
        // The change mode must be an enabled, audited leaf node of type REDUCE with the given
        // number, and its name must match when a name is supplied.
        if (!validChangeMode(e, changeMode, orgNumber)) {
            return;
        }
        // The main book of the accounting org supplies the current period that the clear date must
        // fall in.
        DynamicObject mainBook = FaUtils.getMainBookByOrg(orgId);
        if (Objects.isNull(mainBook)) {
            setErrorMessage(e, String.format(ResManager.loadKDString("核算组织【%s】对应主账簿不存在，请修改",
                    "ClearApplyBillImportHandler_14", FORM_PLUGIN, new Object[0]), orgNumber));
            return;
        }
        Long currentPeriodId = mainBook.getLong("curperiod");
        // noteDate returns null for an empty date. It also returns null after recording a format
        // error, and in both cases the date below defaults to the period's begin date.
        Date clearDate = noteDate(e, sourceData);
        DynamicObject mainBookPeriod = getMainBookPeriod(currentPeriodId);
        if (Objects.isNull(mainBookPeriod)) {
            setErrorMessage(e,
                    ResManager.loadKDString("账簿对应当前期间不存在，请修改", "ClearApplyBillImportHandler_15", FORM_PLUGIN));
            return;
        }
        Date beginDate = mainBookPeriod.getDate("begindate");
        Date endDate = mainBookPeriod.getDate("enddate");
        // A missing date becomes the period's begin date and is written back into the row, so the
        // saved bill carries it.
        if (Objects.isNull(clearDate)) {
            clearDate = beginDate;
            sourceData.put("cleardate",clearDate);
        }
        // Both bounds are inclusive. For a period running from the 1st to the 31st, a date on the
        // 1st or the 31st passes and the next day fails.
        if (clearDate.compareTo(beginDate) >= 0 && clearDate.compareTo(endDate) <= 0) {
            validCard(sourceData, e, clearDate, endDate, orgId, currentPeriodId);
        }else {
            // The message shows the cleardate value as it stands in the row.
            setErrorMessage(e, String.format(ResManager.loadKDString("申请日期【%s】不是核算组织主账簿的当前期间，引入失败",
                    "ClearApplyBillImportHandler_3", FORM_PLUGIN, new Object[0]),
                    sourceData.getString("cleardate")));
        }
    }

    /**
     * Returns an empty string when the key is absent; otherwise it reads "number" from the nested
     * object.
     */
    private String getNumber(JSONObject sourceData, String prop) {
        if (!sourceData.containsKey(prop)) {
            return "";
        }
        return sourceData.getJSONObject(prop).getString("number");
    }



    /**
     * The handler is looked up in bos_user by number only; a blank number or no user found means
     * the import fails.
     */
    private boolean checkPerson(BeforeImportDataEventArgs e, JSONObject handlerPerson) {
        String number = handlerPerson.getString("number");
        // If the number is blank, the filter array stays empty. The blank test below rejects that
        // case whatever queryOne returns.
        QFilter[] qFilters = {};
        if (StringUtils.isNotBlank(number)) {
            qFilters = ArrayUtils.add(qFilters, new QFilter("number", "=", number));
        }
        // The phone field is fetched, but only whether a user exists is checked.
        String resultMapFields = new StringJoiner(",").add("number").add("phone").toString();
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", resultMapFields, qFilters);
        if (Objects.isNull(user) || StringUtils.isBlank(number)) {
            setErrorMessage(e, String.format(
                    ResManager.loadKDString("经办人【%s】不属于组织人员，引入失败", "ClearApplyBillImportHandler_21", FORM_PLUGIN),
                    number));
            return false;
        }
        return true;
    }

    /**
     * All five filters must hold together. The same "not a leaf" message is shown whenever no mode
     * matches any of them.
     */
    private boolean validChangeMode(BeforeImportDataEventArgs e, JSONObject obj, String orgNumber) {
        String number = obj.getString("number");
        String name = obj.getString("name");
        QFilter enableQ = new QFilter("enable", "=", "1");
        QFilter isLeafQ = new QFilter("isleaf", "=", "1");
        QFilter statusQ = new QFilter("status", "=", "C");
        QFilter typeQ = new QFilter("type", "=", ChangeModeTypeEnum.REDUCE.name());
        QFilter numberQ = new QFilter("number", "=", number);
        String resultMapFields = new StringJoiner(",").add("id").add("name").toString();
        DynamicObject changeMode = QueryServiceHelper.queryOne(FA_CHANGE_MODE, resultMapFields, new QFilter[]{
                enableQ, statusQ, numberQ, isLeafQ, typeQ
        });
        if (Objects.isNull(changeMode)) {
            setErrorMessage(e, String.format(
                    ResManager.loadKDString("核算组织【%s】减少方式非叶子节点，引入失败", "ClearApplyBillImportHandler_12", FORM_PLUGIN),
                    orgNumber));
            return false;
        }
        // The name is compared only when the row supplies one; it must match the stored name
        // exactly.
        if(StringUtils.isNotBlank(name) && !name.equals(changeMode.get(NAME))) {
            setErrorMessage(e, String.format(
                    ResManager.loadKDString("核算组织【%s】减少方式名称与系统不一致，请修改", "ClearApplyBillImportHandler_24", FORM_PLUGIN),
                    orgNumber));
            return false;
        }
        return true;
    }

    /**
     * Checks every entry's card and quantity, then checks that the cards are current for the org
     * at clearDate and have no later business. Errors are added without leaving the loop, so one
     * row can collect several messages.
     */
    private void validCard(final JSONObject sourceData, final BeforeImportDataEventArgs e, final Date clearDate, final Date endDate, final Long orgId, final Long currentPeriodId) {
        JSONArray clrApplyBillEntryList = sourceData.getJSONArray("clrapplybill_entry");
        if (CollectionUtils.isEmpty(clrApplyBillEntryList)) {
            return;
        }
        // importNumberToId throws KDBizException for any card number it cannot match. Every
        // realCardMap.get below therefore finds a card, or the import has already stopped.
        Map<String, DynamicObject> realCardMap = importNumberToId(e);
        Set realCardIds = new HashSet();
        for (Object element : clrApplyBillEntryList) {
            JSONObject clrApplyBillEntryElement = (JSONObject) element;
            JSONObject realCardJson = clrApplyBillEntryElement.getJSONObject("realcard");
            DynamicObject realCard = realCardMap.get(realCardJson.getString("number"));
            Long realCardId = realCard.getLong("id");
            BigDecimal assertAmount = realCard.getBigDecimal("assetamount");
            // The quantity is tested as text before conversion; String.valueOf turns a missing
            // value into the text "null".
            if (!new ClearBillImportHandler().isNumeric(String.valueOf(clrApplyBillEntryElement.get("clearqty")))) {
                setErrorMessage(e, ResManager.loadKDString("清理数量不为数字，引入失败",
                        "ClearApplyBillImportHandler_27", FORM_PLUGIN));
            }else {
                BigDecimal clearApplyQty = clrApplyBillEntryElement.getBigDecimal("clearqty");
                // Only the first failing check of the three is reported for each row. For example,
                // assetamount 5 with clearqty 6 fails the second check and never reaches the
                // precision check.
                if (clearApplyQty.compareTo(BigDecimal.ZERO) <= 0) {
                    setErrorMessage(e, ResManager.loadKDString("清理数量不大于0，引入失败",
                            "ClearApplyBillImportHandler_19", FORM_PLUGIN));
                } else if (assertAmount.compareTo(clearApplyQty) < 0) {
                    setErrorMessage(e, ResManager.loadKDString("清理数量大于资产数量，引入失败",
                            "ClearApplyBillImportHandler_10", FORM_PLUGIN));
                }else if (!checkClearQty(realCard, clearApplyQty)){
                    setErrorMessage(e, ResManager.loadKDString("清理数量小数位超过计量单位精度，引入失败",
                            "ClearApplyBillImportHandler_23", FORM_PLUGIN));
                }
            }
            // The id is collected even for rows whose quantity failed, so the card checks below
            // still cover them.
            realCardIds.add(realCardId);
        }
        // Ids missing from the set that FaUtils returns are each reported with the card number,
        // using the "account date not in current or earlier period" message.
        Set<Long> existCards = FaUtils.getCurRealCard(clearDate, orgId, false, realCardIds);
        if (!existCards.containsAll(realCardIds)) {
            Collection<DynamicObject> realCardColl = realCardMap.values();
            String orgNumber = getNumber(sourceData, "org");
            // realCardMap holds one card per distinct number from the entries, so a card used in
            // several rows is reported once.
            for (DynamicObject realCard : realCardColl) {
                if (!existCards.contains(realCard.getLong("id"))) {
                    setErrorMessage(e, String.format(ResManager.loadKDString(
                            "资产编码【%1$s】的入账日期不是核算组织【%2$s】主账簿当前及以前期间，引入失败",
                            "ClearApplyBillImportHandler_18", FORM_PLUGIN), realCard.getString("number"), orgNumber));
                }
            }
        }
        // The later-business error is added only when check() returns a message and
        // checkAndReturnRealCard() also returns at least one card id.
        FutureBizChecker checker = new FutureBizChecker(null, orgId, realCardIds, clearDate);
        Optional<String> futureCheckResult = checker.check();
        if (futureCheckResult.isPresent()) {
            Set<Object> hasFutureBizCardIds = checker.checkAndReturnRealCard();
            if (!hasFutureBizCardIds.isEmpty()) {
                Tuple<String, Set<Object>> checkFutureResult = new Tuple(futureCheckResult.get(), hasFutureBizCardIds);
                setErrorMessage(e, String.format(ResManager.loadKDString("实物卡片存在后续业务：%s",
                        "AssetDeValueValidator_6", "fi-fa-business", new Object[0]), checkFutureResult.item1));
            }
        }
    }

    /**
     * 根据资产编码获取id并进行缺失值检查
     */
    private Map<String, DynamicObject> importNumberToId(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceDataMap = e.getSourceData();
        JSONObject sourceData = new JSONObject(sourceDataMap);
        // 0.获取资产组织
        String assetUnitNumber = sourceData.getJSONObject("assetunit").getString("number");
        // 0.2 获取核算组织
        String orgNumber = sourceData.getJSONObject("org").getString("number");
        // 1.获取明细实体的所有值
        JSONArray entry = sourceData.getJSONArray("clrapplybill_entry");
        // 1.2 收集资产编码
        Set<String> numberSet = new HashSet<>(entry.size());
        for (Object row : entry) {
            JSONObject jsonObj = new JSONObject((Map) row);
            String realCardNum = jsonObj.getJSONObject("realcard").getString("number");
            numberSet.add(realCardNum);
        }
        Map<String, DynamicObject> numAndIdMap = new HashMap<>(numberSet.size());
        // assetamount feeds the quantity limit and unit.precision feeds checkClearQty; both are
        // read later from the returned map.
        String selectFields = Fa.comma("id", "number", "assetamount", "realaccountdate", Fa.dot("org", "id"),
                Fa.dot("unit", "precision"));
        QFilter[] filters = {
                new QFilter("number", "in", numberSet), // 编码
                new QFilter("id", "=", "masterid", true), // id 为 masterid
                new QFilter(Fa.dot("assetunit", "number"), "=", assetUnitNumber), // 资产组织
                new QFilter(Fa.dot("org", "number"), "=", orgNumber), // 核算组织
                new QFilter("bizstatus", "=", BizStatusEnum.READY.name()), // 就绪
                new QFilter("billstatus", "=", "C") // 已审核
        };
        // Only audited cards in READY status under the row's asset org and accounting org are
        // returned, so a card in any other state counts as not found.
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", selectFields, filters);
        // 按编码索引实物卡片
        for (DynamicObject realCard : realCards) {
            String number = realCard.getString("number");
            numAndIdMap.put(number, realCard);
        }
        // 2.遍历分录，回填卡片id
        for (Object row : entry) {
            JSONObject jsonObj = new JSONObject((Map) row);
            JSONObject realCard = jsonObj.getJSONObject("realcard");
            String realCardNum = realCard.getString("number");
            // importprop is set before the lookup, on every row, whether or not the card is found.
            realCard.put("importprop", "id");
            // 其实就是校验
            DynamicObject realCardValue = numAndIdMap.get(realCardNum);
            // 不存在或数据不对，报错提示
            if (realCardValue == null) {
                // A missing card throws instead of adding a cancel message, which ends the whole
                // import call rather than only this row's checks.
                throw new KDBizException(String.format(ResManager.loadKDString("资产编码【%s】在该组织不存在或对应的卡片业务状态不是就绪",
                    "ClearApplyBillFormPlugin_0", "fi-fa-formplugin"), realCardNum));
            } else {
                realCard.put("id", realCardValue.getLong("id"));
            }
        }
        return numAndIdMap;
    }

    /**
     * 获取日期
     */
    private Date noteDate(BeforeImportDataEventArgs e, JSONObject sourceData) {
        Date clearDate = null;
        try {
            String date = sourceData.getString("cleardate");
            if(kd.bos.util.StringUtils.isEmpty(date)) {
                return null;
            }
            clearDate = DateUtil.getShortDate().parse(date);
        } catch (Exception parse) {
            log.error("==ClearApplyBillImportHandler==error:", parse);
            // 记账日期的日期格式不正确
            setErrorMessage(e,
                    ResManager.loadKDString("记账日期的日期格式不正确", "ClearApplyBillImportHandler_0", FORM_PLUGIN));
        }
        return clearDate;
    }

    /**
     * 根据编码获取id
     * @param number
     * @return
     */
    private Long checkAndGetOrgId(String number, BeforeImportDataEventArgs e, String desc, String name) {
        QFilter[] filters = {new QFilter("number", "=", number), new QFilter("status", "=", BillStatus.C)};
        String resultMapFields = Fa.comma("id", "name", "number");
        DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org", resultMapFields, filters);
        String orgViewType;
        if (ORG.equals(desc)) {
            desc = ResManager.loadKDString("核算组织", "ClearApplyBillImportHandler_25", FORM_PLUGIN);
            orgViewType = "10";
        } else {
            desc = ResManager.loadKDString("资产组织", "ClearApplyBillImportHandler_26", FORM_PLUGIN);
            orgViewType = "09";
        }
        if (Objects.isNull(orgInfo)) {
            setErrorMessage(e, String.format(ResManager.loadKDString("%1$s【%2$s】不存在", "ClearApplyBillImportHandler_4", FORM_PLUGIN), desc, number));
            return null;
        }
        // A null name skips this check; otherwise the name must equal the stored org name exactly.
        if(name != null && !name.equals(orgInfo.getString("name"))) {
            setErrorMessage(e, String.format(ResManager.loadKDString("%1$s名称【%2$s】与%3$s编码【%4$s】不符，引入失败", "ClearApplyBillImportHandler_11", FORM_PLUGIN),
                desc, name, desc, number));
            return null;
        }
        Long orgId = orgInfo.getLong("id");
        // The view type chosen above decides which org tree the leaf check uses.
        boolean isLeaf = FaPermissionUtils.checkOrgIsLeaf(orgId, orgViewType);
        if (!isLeaf) {
            setErrorMessage(e, String.format(ResManager.loadKDString("%1$s【%2$s】不是叶子节点，引入失败",
                    "ClearApplyBillImportHandler_28", FORM_PLUGIN), desc, number));
            return null;
        }
        return orgId;
    }

    /**
     * 添加提示信息
     */
    private void setErrorMessage(ImportDataEventArgs e, String errorMessage) {
        // 记录错误信息到导入日志中
        e.addCancelMessage(0, 0, errorMessage);
        // 停止引入
        e.setCancel(true);
    }

    /**
     * 获取主账簿期间
     */
    private DynamicObject getMainBookPeriod(Long periodId) {
        // 从缓存获取
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                new QFilter[]{new QFilter("id", "=", periodId)});
        // Returns the cached bd_period with that id, or null when there is none, which dataCheck
        // reports as a missing period.
        if (Objects.nonNull(period)) {
            return period;
        }
        return null;
    }

    /**
     * Returns true without a lookup when the two ids are equal. Otherwise the accounting org must
     * be among the orgs that getFromOrgs returns for the asset org, with view types "09" and "10".
     */
    private boolean validateOrgAndComputeOrg(final Long orgId, final Long assetOrgId, BeforeImportDataEventArgs e){
        if (orgId.compareTo(assetOrgId) != 0) {
            JSONObject sourceData = new JSONObject(e.getSourceData());
            // The numbers are re-read from the event only to build the message.
            String orgNumber = getNumber(sourceData,"org");
            String assertNumber = getNumber(sourceData,"assetunit");
            List<Long> allToOrg = OrgUnitServiceHelper.getFromOrgs("09", assetOrgId, "10", false);
            if (!allToOrg.contains(orgId)) {
                setErrorMessage(e, String.format(
                                ResManager.loadKDString("核算组织【%1$s】与资产组织【%2$s】不符或没有委托关系，引入失败",
                                    "ClearApplyBillImportHandler_22", FORM_PLUGIN),
                                orgNumber, assertNumber));
                return false;
            }
        }
        return true;
    }

    private boolean checkClearQty(DynamicObject realCard, BigDecimal clearApplyQty){
        // The precision comes from the card's unit via the unit.precision field queried in
        // importNumberToId. With precision 0, 2.5 rounds up to 3 and fails, while 2 passes.
        int precision = realCard.getInt(Fa.dot("unit", "precision"));
        // setScale with RoundingMode.UP changes the value only when it has more
        // decimals than the unit precision, and compareTo ignores scale. With precision 2, 1.20
        // stays equal and passes, while 1.234 becomes 1.24 and fails.
        return clearApplyQty.compareTo(clearApplyQty.setScale(precision, RoundingMode.UP)) == 0;
    }

    /**
     * Runs on a loaded model and sets each entry's measureunit to its card's unit; every entry
     * must already hold a realcard.
     */
    public void setData2Model(IDataModel model){
        DynamicObjectCollection applyEntryColl = model.getDataEntity().getDynamicObjectCollection("clrapplybill_entry");
        for (DynamicObject applyEntry : applyEntryColl) {
            applyEntry.set("measureunit", applyEntry.getDynamicObject("realcard").getDynamicObject("unit"));
        }
    }

}
