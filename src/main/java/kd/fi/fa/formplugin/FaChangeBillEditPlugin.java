/*
 * Validates and completes imported asset change bills in two stages. beforeImportData works on the
 * raw source rows: it checks the organisation number, writes each row's real-card id into its
 * realcard1 value, and rejects unknown depreciation-use numbers. afterImportData then works on the
 * loaded model. It checks the code rule and the change date, builds the real-card and
 * financial-card entries, and turns after values given as names or numbers into ids. It also
 * records before values and collects change item keys. It must rewrite every row's field to the
 * "topic.property" form before checkAdjustDepre and checkChangeItems run, because both compare
 * against that form.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.coderule.CodeRuleService;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaChangeBillUtils;

/**
 * Both import events are handled here; nothing is kept between them except what beforeImportData
 * writes back into the source rows.
 */
public class FaChangeBillEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(FaChangeBillEditPlugin.class);

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 根据导入数据，填充key字段的id,使得字段值可以正常导入
        Map<String, Object> sourceDataTemp = e.getSourceData();
        // The source map is wrapped so that nested maps can be read as JSON objects, and puts on
        // those nested objects write into the maps the importer goes on to use.
        JSONObject sourceData = new JSONObject(sourceDataTemp);// 源数据
        JSONObject rawOrg = sourceData.getJSONObject("org");
        String orgNumber = (String) rawOrg.get("number");
        // The organisation is only loaded to confirm that the number exists; its id is not used
        // further in this method.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id",
                new QFilter("number", "=", orgNumber).toArray());
        if (org == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("根据编码[%s]找不到组织", "FaChangeBillEditPlugin_0", "fi-fa-formplugin", new Object[0]),
                    orgNumber));
        }
        // 从editdata中获取实物卡片数包含了关键字段的数据,以及折旧用途字段值
        JSONArray fieldentry = sourceData.getJSONArray("fieldentry");
        // Asset numbers are put in a set, so a card listed on several rows is queried once.
        Set<String> realNumberSet = new HashSet<>(fieldentry.size());
        // 关键字段(目前只有number)集合
        for (Object row : fieldentry) {
            JSONObject jsonObj = new JSONObject((Map) row);
            String assetnumber = jsonObj.getString("assetnumber");
            realNumberSet.add(assetnumber);
        }
        Map<String, Long> numAndIdMap = new HashMap<>(realNumberSet.size());
        String selectFields = String.join(", ", "id", "number");
        // The cards must match one of the numbers, must not be in DELETE status, and their id must
        // equal their masterid column.
        QFilter[] filters = new QFilter[] {new QFilter("number", "in", realNumberSet),
            new QFilter("id", "=", "masterid", true), new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.name())};
        // 获取已实物卡片的number及与id的映射
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", selectFields, filters);
        for (DynamicObject realCard : realCards) {
            String number = realCard.getString("number");
            long id = realCard.getLong("id");
            // If two cards returned share a number, the later one overwrites the earlier in the
            // map.
            numAndIdMap.put(number, id);
        }
        Set<String> depreuseNumberSet = new HashSet<>(8);
        // This second pass collects depreciation-use numbers and sets realcard1 to match by id.
        // The id comes from the map built above, so an asset number with no card gets a null id
        // here; afterImportData rejects such rows later.
        for (Object object : fieldentry) {
            JSONObject jsonObj = new JSONObject((Map) object);
            // 获取折旧用途编码结合
            if (jsonObj.getJSONObject("depreuse1") != null) {
                depreuseNumberSet.add(jsonObj.getJSONObject("depreuse1").getString("number"));
            }
            // 组装id
            String assetnumber = jsonObj.getString("assetnumber");
            JSONObject realCard1 = jsonObj.getJSONObject("realcard1");
            if (realCard1 != null) {
                realCard1.put("importprop", "id");
                realCard1.put("id", numAndIdMap.get(assetnumber));
            }
        }
        // 查找折旧用途是否存在
        DynamicObjectCollection query = QueryServiceHelper.query("fa_depreuse", "number",
            new QFilter[] {new QFilter("number", "in", depreuseNumberSet)});
        // No matching depreciation use at all fails the import, and the message lists every
        // requested number.
        if (query.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("根据折旧用途编码%s找不到折旧用途",
                "FaChangeBillEditPlugin_23", "fi-fa-formplugin"), depreuseNumberSet));
        }
        // When only some numbers match, the found ones are removed so the message lists only the
        // missing ones. For example, with requested {A, B, C} and A and C found, the message shows
        // [B].
        if (query.size() != depreuseNumberSet.size()) {
            // 删除已经查到的折旧用途编码，找到没查到的编码
            depreuseNumberSet
                .removeAll(query.stream().map(v -> v.getString("number")).collect(Collectors.toSet()));
            throw new KDBizException(String.format(ResManager.loadKDString("根据折旧用途编码%s找不到折旧用途",
                "FaChangeBillEditPlugin_23", "fi-fa-formplugin"), depreuseNumberSet));
        }
    }

    /**
     * 导入数据后
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // The organisation read here is the one the importer resolved from the row, and it scopes
        // the book, card and basedata queries below.
        final IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // The book's depreciation use is used to pick books and to name a book in errors, and the
        // current period bounds are used for the date check.
        String fields = Fa.comma(new String[] {"depreuse", "ismainbook", "curperiod", "curperiod.begindate", "curperiod.enddate"});
        // 组织下的启用的固定资产账簿
        Map<Object, DynamicObject> enabledBooks = BusinessDataServiceHelper.loadFromCache("fa_assetbook", fields,
                new QFilter[] {new QFilter("org", "=", org.getPkValue()), new QFilter("status", "=", "C")});
        // The bill number is cleared so that the code rule can assign it. The import is refused
        // when the organisation has no code rule.
        model.setValue("billno", null);
        if (!CodeRuleService.getInstance(model.getDataEntity(), org.getPkValue().toString()).isExistRule()) {
            throw new KDBizException(ResManager.loadKDString("变更单只支持系统编码，请设置编码规则",
                    "FaChangeBillEditPlugin_2", "fi-fa-formplugin"));
        }
        // The change date must lie within the current period of every enabled book in the
        // organisation, bounds included, whether or not any row uses that book. For example, with
        // a period ending on day 31 and a change date on day 1 of the next month, compareTo with
        // the end date gives more than 0 and the import fails, naming that book's depreciation
        // use.
        Date changedate = (Date) model.getValue("changedate");
        // 变更日期必须在账簿当前期间的起始日期和截止日期之间
        for (Map.Entry<Object, DynamicObject> bookEntry : enabledBooks.entrySet()) {
            DynamicObject book = bookEntry.getValue();
            if (changedate.compareTo(book.getDate("curperiod.begindate")) < 0
                    || changedate.compareTo(book.getDate("curperiod.enddate")) > 0) {
                DynamicObject depreUse = book.getDynamicObject("depreuse");
                throw new KDBizException(String.format(
                        ResManager.loadKDString("折旧方法为%s的账簿记账日期不在当前期间范围", "FaChangeBillEditPlugin_3", "fi-fa-formplugin"),
                        depreUse.getString("name")));
            }
        }
        // 获取字段变更分录
        DynamicObjectCollection fieldEntries = model.getEntryEntity("fieldentry");
        // 变更字段必须是唯一的,同卡片、同折旧用途、同字段不能重复出现
        checkRepeatChangeField(fieldEntries);

        // 获取这些编码对应的本组织下未删除的实物卡片
        Set<Object> cardNumberSet =
            fieldEntries.stream().map(v -> v.get("assetnumber")).collect(Collectors.toSet());
        QFilter[] filterRCard =
            new QFilter[] {new QFilter("org", "=", org.getPkValue()),
                    new QFilter("id", "=", "masterid", true), new QFilter("number", "in", cardNumberSet),
                    new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.name())};
        // Only this organisation's cards are loaded. Rows whose asset number is not among them are
        // rejected below.
        Map<Object, DynamicObject> cardRealMap =
            BusinessDataServiceHelper.loadFromCache("fa_card_real", filterRCard);
        // Two indexes of the same cards are built: by number for per-row lookups, and an id set
        // for the financial card query.
        Set<Long> rCardIdSet = new HashSet<>(cardNumberSet.size());
        HashMap<String, DynamicObject> number_Cards = new HashMap<>(cardNumberSet.size());
        for (DynamicObject rCard : cardRealMap.values()) {
            String rCardNumber = (String) rCard.get("number");
            number_Cards.put(rCardNumber, rCard);
            rCardIdSet.add(rCard.getLong("id"));
        }
        // The depreciation use is read from the model's data entity rather than the entry list
        // fetched above. Both come from the same field entry.
        DynamicObjectCollection fieldEntryColl = model.getDataEntity().getDynamicObjectCollection("fieldentry");
        // 获取模板里填的折旧用途id用于关联财务卡片, 目的是为了显示模板里的卡片关联的折旧用途的财务卡片
        Set<Long> dePreUseIds = fieldEntryColl.stream().map(v -> v.getDynamicObject("depreuse1").getLong("id"))
                .collect(Collectors.toSet());
        // Only enabled books whose depreciation use appears on some row are kept, so financial
        // cards of unrelated books are never loaded.
        Set<DynamicObject> assetBooks = new HashSet<>(2);
        for (Map.Entry<Object, DynamicObject> bookEntry : enabledBooks.entrySet()) {
            Long depUseId = bookEntry.getValue().getDynamicObject("depreuse").getLong("id");
            if (dePreUseIds.contains(depUseId)) {
                assetBooks.add(bookEntry.getValue());
            }
        }
        // 获取excel中所有涉及到的财务卡片的字段,以","分隔
        String fCardFields = fieldEntries.stream()
                .map(v -> FaChangeBillUtils.parseField(v.getString("field"))).filter(tuple -> !tuple.item2)
                .map(tuple -> tuple.item1.getName()).distinct().collect(Collectors.joining(","));
        // Financial cards from all the selected books are gathered into one list. A real card that
        // is in two books therefore contributes two financial cards.
        List<DynamicObject> fCards = new LinkedList<>();
        for (DynamicObject assetBook : assetBooks) {
            DynamicObject currentPeriod = assetBook.getDynamicObject("curperiod");
            Long assetBookId = assetBook.getLong("id");
            // These are financial cards in effect in the book's current period: begun on or before
            // it (bizperiod <=) and not yet ended (endperiod >). Changed financial-card fields are
            // appended to the select so their before values can be read below.
            DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_fin",
                "id,depreuse,realcard,currency,basecurrency,finaccountdate,period," + fCardFields,
                new QFilter[] {new QFilter("bizperiod", "<=", currentPeriod.getPkValue()),
                        new QFilter("endperiod", ">", currentPeriod.getPkValue()),
                        new QFilter("assetbook", "=", assetBookId),
                        new QFilter("realcard", "in", rCardIdSet)});
            fCards.addAll(Arrays.asList(cards));
        }
        // This index lets each row find its financial card from the row's real card and
        // depreciation use.
        Map<String, DynamicObject> rId_duId2fcardMap = new HashMap<>(fCards.size());
        for (DynamicObject fCard : fCards) {
            // The key is "realcardId_depreuseId", for example "1001_12". It must match the keys
            // built for the lookups below exactly, or the financial card is not found.
            StringBuilder key = new StringBuilder(fCard.getString("realcard.id"));
            key.append("_");
            key.append(fCard.getString("depreuse.id"));
            rId_duId2fcardMap.put(key.toString(), fCard);
        }
        // 获取变更类型信息
        DynamicObject changetype = (DynamicObject) model.getValue("changetype");
        // A change type is required before any entries are built, because the change items checked
        // at the end come from it.
        if (changetype == null) {
            throw new KDBizException(ResManager.loadKDString("不存在变更类型", "FaChangeBillEditPlugin_6", "fi-fa-formplugin"));
        }
        // The real entries are rebuilt from nothing. There is one real entry per real card, and
        // under it one financial entry per financial card found for that card.
        DynamicObjectCollection realEntries = model.getEntryEntity("realentry");
        realEntries.clear();
        Set<Object> rCardAppended = new HashSet<>(fCards.size());
        for (DynamicObject fCard : fCards) {
            DynamicObject realcard = fCard.getDynamicObject("realcard");
            String assetName = realcard.getString("assetname");
            // Every real card that has a financial card in a selected book must be audited
            // (billstatus "C") and in READY status. Otherwise the whole import fails, naming the
            // asset.
            if (!"C".equals(realcard.get("billstatus"))) {
                throw new KDBizException(String
                        .format(ResManager.loadKDString("资产卡片 %s 未审核", "FaChangeBillEditPlugin_7", "fi-fa-formplugin"), assetName));
            }
            if (!"READY".equals(realcard.get("bizstatus"))) {
                throw new KDBizException(String
                        .format(ResManager.loadKDString("资产卡片 %s 未就绪", "FaChangeBillEditPlugin_8", "fi-fa-formplugin"), assetName));
            }
            Object rCardPk = realcard.getPkValue();
            DynamicObject realEntry = null;
            // Set.add returns false for a card already seen. In that case the existing real entry
            // is found by comparing its realcard id with the card's primary key, and another
            // financial entry is added to it.
            if (rCardAppended.add(rCardPk)) {
                realEntry = realEntries.addNew();
                realEntry.set("realcard", realcard);
            } else {
                realEntry = realEntries.stream().filter(v -> v.get("realcard.id").equals(rCardPk)).findFirst().get();
            }
            DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
            DynamicObject finEntry = finEntries.addNew();
            finEntry.set("depreuse", fCard.get("depreuse"));
            finEntry.set("currency", fCard.get("currency"));
            finEntry.set("fincard", fCard);
        }
        // Parsed fields are indexed both by the text written in the row and by property name.
        // Ordinary basedata after values are grouped by property name, so each basedata entity is
        // queried once.
        Map<String, Tuple<IDataEntityProperty, Boolean>> changeFieldCnName2tuple = new HashMap<>();
        Map<String, Tuple<IDataEntityProperty, Boolean>> changeFieldEnName2tuple = new HashMap<>();
        Map<String, Set<String>> changeFieldEnName2value = new HashMap<>();
        Map<String, String> itemClassTypeMap = new HashMap<>();
        List<DynamicObject> itemClassEntries = new ArrayList<>();
        // Each row must name a card of this organisation, or the import stops. The row is then
        // sorted by property kind: a multi-category type row fills the type map, a multi-category
        // value row is kept for the later passes, and any other basedata row adds its after value
        // to that property's set.
        for (DynamicObject entry : fieldEntries) {
            String number = (String) entry.get("assetnumber");
            if (!number_Cards.containsKey(number)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("根据编码[%s]找不到实物卡片", "FaChangeBillEditPlugin_1", "fi-fa-formplugin", new Object[0]),
                        number));
            }
            String field = entry.getString("field");
            Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
            IDataEntityProperty prop = fieldTuple.item1;
            // Only the first row with a given field text registers its parsed tuple, and later
            // rows with the same text reuse it.
            if (changeFieldCnName2tuple.get(field) == null) {
                changeFieldCnName2tuple.put(field, fieldTuple);
                changeFieldEnName2tuple.put(prop.getName(), fieldTuple);
            }
            if (prop instanceof ItemClassTypeProp) {// 多类别基础资料类型收集
                String cellValue = entry.getString("aftervalue");
                if (!itemClassTypeMap.containsKey(cellValue)) {
                    // The key is the cell value as written. The map value is always the entity id
                    // that was found to exist.
                    if (QueryServiceHelper.exists("bos_entityobject", cellValue)) {
                        // 收集ItemClassType
                        itemClassTypeMap.put(cellValue, cellValue);
                    } else {
                        // 全角括号统一为半角后，取最后一对括号内的实体标识
                        cellValue = cellValue.replaceAll("（", "(");
                        // For example, "Name（abc_entity）" becomes "Name(abc_entity)". The
                        // substring runs from after the last "(" to just before the final
                        // character, giving "abc_entity" when that character is a closing bracket.
                        // If neither form exists, nothing is stored, and the type falls back to
                        // the card value later.
                        int left = cellValue.lastIndexOf("(");
                        String baseEntityId = cellValue.substring(left + 1, cellValue.length() - 1);
                        if (QueryServiceHelper.exists("bos_entityobject", baseEntityId)) {
                            // 收集ItemClassType
                            itemClassTypeMap.put(entry.getString("aftervalue"), baseEntityId);
                        }
                    }
                }
            } else if (prop instanceof ItemClassProp) {// 多类别基础资料收集
                // Multi-category value rows are handled in a second pass, because their type rows
                // may come later in the sheet.
                itemClassEntries.add(entry);
            } else if (prop instanceof BasedataProp) {// 其他基础资料性质字段收集
                BasedataProp basedataProp = (BasedataProp) prop;
                String enName = basedataProp.getName();
                // Values are grouped per property name, for example all after values written for
                // one department property in one set.
                Set<String> cnValue = changeFieldEnName2value.get(enName);
                if (cnValue == null) {
                    cnValue = new HashSet<>();
                    cnValue.add(entry.getString("aftervalue"));
                    changeFieldEnName2value.put(enName, cnValue);
                } else {
                    cnValue.add(entry.getString("aftervalue"));
                }
            }
        }
        // The second pass maps each row key to its basedata entity id, and each entity id to the
        // after values that need resolving.
        Map<String, Set<String>> itemClassEntityMap = new HashMap<>();
        Map<String, String> entryItemClassTypeEntity = new HashMap<>(itemClassEntries.size(), 1);
        for (DynamicObject entry : itemClassEntries) {
            String field = entry.getString("field");
            Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
            IDataEntityProperty prop = fieldTuple.item1;
            if (!(prop instanceof ItemClassProp)) {
                continue;
            }
            ItemClassProp itemClassProp = (ItemClassProp) prop;
            String typePropName = itemClassProp.getTypePropName();// 必定是多类别
            String baseEntityId = "";
            // The key has the shape "assetnumber-depreuseId-typeProperty", for example
            // "A001-12-materialtype". It is later rebuilt the same way to read the entity back.
            String key = genItemClassMapKey(entry, typePropName, false);
            // 寻找分录中是否已经配置类型，未配置则直接查询卡片上的基础资料类型
            for (DynamicObject cpFieldEntry : fieldEntries) {
                String cpField = cpFieldEntry.getString("field");
                Tuple<IDataEntityProperty, Boolean> cpFieldTuple = FaChangeBillUtils.parseField(cpField);
                IDataEntityProperty cpProp = cpFieldTuple.item1;
                String cpKey = genItemClassMapKey(cpFieldEntry, cpProp.getName(), false);
                if (cpKey.equals(key)) {
                    // This can be null when the type row's value was not collected above.
                    // The empty check below then falls back to the type stored on the card.
                    baseEntityId = itemClassTypeMap.get(cpFieldEntry.getString("aftervalue"));
                    break;
                }
            }
            // 查询基础资料
            if (StringUtils.isEmpty(baseEntityId)) {
                String number = (String) entry.get("assetnumber");
                DynamicObject realCard = number_Cards.get(number);
                String billName = itemClassProp.getParent().getExtendName();
                if ("fa_card_real".equals(billName)) {
                    baseEntityId = realCard.getString(typePropName);
                } else {
                    StringBuilder cardKey = new StringBuilder(realCard.getString("id"));
                    cardKey.append("_");
                    cardKey.append(entry.getString("depreuse1.id"));
                    DynamicObject finCard = rId_duId2fcardMap.get(cardKey.toString());
                    if (finCard == null) {
                        throw new KDBizException(ResManager.loadKDString(
                                "找不到对应的财务卡片", "FaChangeBillEditPlugin_11", "fi-fa-formplugin", new Object[0]));
                    }
                    baseEntityId = finCard.getString(typePropName);
                }
            }
            // If neither the rows nor the card give a type entity, the import stops.
            if (StringUtils.isEmpty(baseEntityId)) {
                throw new KDBizException(ResManager.loadKDString("编码为%s的多类别基础资料找不到对应的基础资料类型。",
                    "FaChangeBillEditPlugin_28", "fi-fa-formplugin", field));
            }
            entryItemClassTypeEntity.put(key, baseEntityId);
            if (itemClassEntityMap.containsKey(baseEntityId)) {
                itemClassEntityMap.get(baseEntityId).add(entry.getString("aftervalue"));
            } else {
                Set<String> cnValue = new HashSet<>();
                cnValue.add(entry.getString("aftervalue"));
                itemClassEntityMap.put(baseEntityId, cnValue);
            }
        }
        // Each entity is queried once, filtered to basedata the organisation may use, matching
        // either name or number. Keys are "entityId#value". A name is tested before a number. If
        // two records have the same name, the second finds the key already set and the import
        // stops, asking for the number instead; the same applies to a repeated number, asking for
        // the name.
        Map<String, String> itemClassCnName_CnValueid = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : itemClassEntityMap.entrySet()) {
            String entityId = entry.getKey();
            Set<String> fieldValueList = entry.getValue();
            DynamicObjectCollection dobjList = QueryServiceHelper.query(entityId, "id,number,name",
                    new QFilter[] {BaseDataServiceHelper.getBaseDataFilter(entityId, org.getLong("id")),
                        new QFilter("name", "in", fieldValueList.toArray())
                            .or(new QFilter("number", "in", fieldValueList.toArray()))});
            for (DynamicObject dobj : dobjList) {
                String name = dobj.getString("name");
                String number = dobj.getString("number");
                if (fieldValueList.contains(name)) {
                    String key = entityId + "#" + name;
                    if (itemClassCnName_CnValueid.get(key) != null) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为编码再进行导入",
                                    "FaChangeBillEditPlugin_18", "fi-fa-formplugin", new Object[0]),
                                name, entityId));
                    }
                    itemClassCnName_CnValueid.put(key, dobj.getString("id"));
                } else if (fieldValueList.contains(number)) {
                    String key = entityId + "#" + number;
                    if (itemClassCnName_CnValueid.get(key) != null) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为名称再进行导入",
                                    "FaChangeBillEditPlugin_20", "fi-fa-formplugin", new Object[0]),
                                number, entityId));
                    }
                    itemClassCnName_CnValueid.put(key, dobj.getString("id"));
                }
            }
        }
        // The third pass replaces each multi-category after value with the resolved id. Values
        // that were not found stay as typed, and parseValue later returns them unchanged.
        for (DynamicObject entry : itemClassEntries) {
            String field = entry.getString("field");
            Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
            IDataEntityProperty prop = fieldTuple.item1;
            ItemClassProp itemClassProp = (ItemClassProp) prop;
            String typePropName = itemClassProp.getTypePropName();// 必定是多类别
            String key = genItemClassMapKey(entry, typePropName, false);
            String entityId = entryItemClassTypeEntity.get(key);
            String baseDataId = itemClassCnName_CnValueid.get(entityId + "#" + entry.getString("aftervalue"));
            if (StringUtils.isNotEmpty(baseDataId)) {
                entry.set("aftervalue", baseDataId);
            }
        }
        // Ordinary basedata values are resolved in the same way, one query per property's entity,
        // with keys "propertyName_value". parseValue looks up the same keys.
        Map<String, String> fieldCnName_CnValue2id = new HashMap<>();
        for (Map.Entry<String, Set<String>> entity : changeFieldEnName2value.entrySet()) {
            String enName = entity.getKey();
            Set<String> fieldValueList = entity.getValue();
            Tuple<IDataEntityProperty, Boolean> fieldTuple = changeFieldEnName2tuple.get(enName);
            IDataEntityProperty prop = fieldTuple.item1;
            String entityName = "";
            // Multi-category properties are resolved by the passes above, so they are skipped
            // here.
            if (prop instanceof ItemClassProp) {
                continue;
            } else { // 其他基础资料
                BasedataProp basedataProp = (BasedataProp) prop;
                DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
                entityName = type.getName();
                DynamicObjectCollection dobjList = QueryServiceHelper.query(entityName, "id,number,name",
                        new QFilter[] {BaseDataServiceHelper.getBaseDataFilter(entityName, org.getLong("id")),
                            new QFilter("name", "in", fieldValueList.toArray())
                                .or(new QFilter("number", "in", fieldValueList.toArray()))});
                for (DynamicObject dobj : dobjList) {
                    String name = dobj.getString("name");
                    String number = dobj.getString("number");
                    if (fieldValueList.contains(name)) {
                        String key = enName + "_" + name;
                        if (fieldCnName_CnValue2id.get(key) != null) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为编码再进行导入",
                                        "FaChangeBillEditPlugin_18", "fi-fa-formplugin", new Object[0]),
                                    name, entityName));
                        }
                        fieldCnName_CnValue2id.put(key, dobj.getString("id"));
                    } else if (fieldValueList.contains(number)) {
                        String key = enName + "_" + number;
                        if (fieldCnName_CnValue2id.get(key) != null) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为名称再进行导入",
                                        "FaChangeBillEditPlugin_20", "fi-fa-formplugin", new Object[0]),
                                    number, entityName));
                        }
                        fieldCnName_CnValue2id.put(key, dobj.getString("id"));
                    }
                }
            }
        }

        Set<Object> changeItemsPK = new HashSet<>();

        // All change items for real and financial cards are loaded and keyed "topic:number", for
        // example "fa_card_fin:originalval". Finding none stops the import.
        QFilter qFilter = new QFilter("topic", "in", new String[] {"fa_card_real", "fa_card_fin"});
        DynamicObject[] dbChangeItems = BusinessDataServiceHelper.load(
            "fa_change_item", "id,number,topic", new QFilter[] {qFilter});

        if (dbChangeItems == null || dbChangeItems.length == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("可变更项目数据异常", "FaChangeBillEditPlugin_21", "fi-fa-formplugin"));
        }
        Map<String, Object> dbChangeItemsMap = new HashMap<>(dbChangeItems.length, 1);
        for (DynamicObject item : dbChangeItems) {
            String key = item.getString("topic") + ":" + item.getString("number");
            dbChangeItemsMap.put(key, item.getPkValue());
        }
        // The card change items that the change map links to lease changes are collected here;
        // rows from lease-contract cards may not change them.
        DynamicObjectCollection changeItemMaps =
            QueryServiceHelper.query("fa_change_map", "id,leasechgitem,cardchgitem", new QFilter[] {});
        Set<Object> cardChangeMapItems =
            changeItemMaps.stream().map(t -> t.get("cardchgitem")).collect(Collectors.toSet());
        // The row index is kept in step with the loop, so realcard1 is set on the matching model
        // row.
        int i = 0;
        for (DynamicObject entry : fieldEntries) {
            String field = entry.getString("field");
            Tuple<IDataEntityProperty, Boolean> fieldTuple = changeFieldCnName2tuple.get(field);
            IDataEntityProperty prop = fieldTuple.item1;
            boolean isRealProp = fieldTuple.item2;
            String prefix = isRealProp ? "fa_card_real" : "fa_card_fin";
            // The field is rewritten to "topic.property", for example "fa_card_real.headusedept".
            // The tuple above is looked up by the original text, so the lookup must come before
            // this rewrite. The later checks compare against this rewritten form.
            entry.set("field", prefix + "." + prop.getName());
            model.setValue("changetype", changetype);
            Object beforeValue = null;
            DynamicObject realcard = number_Cards.get(entry.get("assetnumber"));
            entry.set("realcard1", realcard.get("id"));
            model.setValue("realcard1", realcard.get("id"), i);
            i++;
            // Each changed property adds its change item key to the set, which becomes the bill's
            // changeitem value at the end.
            Object bChangeItemPK = dbChangeItemsMap.get(prefix + ":" + prop.getName());
            // 获取能够变更项目的主键
            changeItemsPK.add(bChangeItemPK);
            // 数量字段同时加入其关联计量单位字段的变更项目
            if (prop instanceof QtyProp) {
                // A quantity change also adds the change item of its related unit property, and a
                // multi-category change adds the item of its type property, so both halves of a
                // pair are recorded.
                QtyProp qtyProp = (QtyProp) prop;
                String relatedUnitKey = qtyProp.getRelatedUnit();
                Object relChangeItemPK = dbChangeItemsMap.get(prefix + ":" + relatedUnitKey);
                changeItemsPK.add(relChangeItemPK);
            } else if (prop instanceof ItemClassProp) {
                ItemClassProp itemClassProp = (ItemClassProp) prop;
                String typePropName = itemClassProp.getTypePropName();// 必定是多类别
                Object relChangeItemPK = dbChangeItemsMap.get(prefix + ":" + typePropName);
                changeItemsPK.add(relChangeItemPK);
            }
            String sourceFlag = realcard.getString("sourceflag");
            // 租赁合同生成的卡片，已映射到租赁变更的项目只能通过租赁变更进行变更
            if (("LEASECONTRACT".equalsIgnoreCase(sourceFlag)
                    || "INITLEASECONTRACT".equalsIgnoreCase(sourceFlag))
                    && cardChangeMapItems.contains(bChangeItemPK)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("资产%1$s的%2$s需要通过租赁变更进行变更",
                            "FaChangeBillEditPlugin_22", "fi-fa-formplugin"),
                        realcard.getString("number"), field));
            }

            // This key must use the same "realcardId_depreuseId" form as the index, for example
            // "1001_12". A row whose card has no financial card in the selected books stops the
            // import.
            DynamicObject depreuse = (DynamicObject) entry.get("depreuse1");
            StringBuilder rid_duid_key = new StringBuilder(realcard.getString("id"));
            rid_duid_key.append("_");
            rid_duid_key.append(depreuse.getPkValue());
            DynamicObject fCard = rId_duId2fcardMap.get(rid_duid_key.toString());
            if (fCard == null) {
                throw new KDBizException(ResManager.loadKDString(
                        "找不到对应的财务卡片", "FaChangeBillEditPlugin_11", "fi-fa-formplugin", new Object[0]));
            } else {
                entry.set("fincard1", fCard);
                entry.set("currency1", fCard.get("currency"));
                entry.set("basecurrency1", fCard.get("basecurrency"));
                // The before value comes from the real card or the financial card, depending on
                // the field's side. A basedata value is stored as its primary key text, and a
                // timestamp as year-month-day text, so it compares with the after value in the
                // same form.
                if (isRealProp) {
                    beforeValue = prop.getValue(realcard);
                    if (beforeValue instanceof DynamicObject) {
                        beforeValue = ((DynamicObject) beforeValue).getPkValue().toString();
                    }
                    if (beforeValue instanceof Timestamp) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        beforeValue = sdf.format(beforeValue);
                    }
                } else {
                    beforeValue = prop.getValue(fCard);
                    if (beforeValue instanceof DynamicObject) {
                        beforeValue = ((DynamicObject) beforeValue).getPkValue().toString();
                    }
                    if (beforeValue instanceof Timestamp) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        beforeValue = sdf.format(beforeValue);
                    }
                }
                // The raw after value is checked for the numeric and date fields before any id
                // resolution replaces it.
                checkafterData(prop.getName(), entry.getString("aftervalue"));
                entry.set("beforevalue", beforeValue);
                // Multi-category values use the map keyed by entity, and every other value uses
                // the property-name map. Plain fields come back unchanged.
                if (prop instanceof ItemClassProp) {
                    String afterValue =
                        parseValue(entry.getString("aftervalue"), prop, itemClassCnName_CnValueid);
                    entry.set("aftervalue", afterValue);
                } else {
                    String afterValue =
                        parseValue(entry.getString("aftervalue"), prop, fieldCnName_CnValue2id);
                    entry.set("aftervalue", afterValue);
                }
                // By this point the field has been rewritten and the after value is a department
                // id, so it can be read as a long. The department must be usable by the card's
                // asset organisation.
                if ("fa_card_real.headusedept".equals(entry.get("field"))) {
                    // 使用部门必须在卡片资产组织的可用范围内
                    DynamicObject assetUnit = realcard.getDynamicObject("assetunit");
                    boolean checkResult = FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit,
                        entry.getLong("aftervalue"));
                    if (!checkResult) {
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("资产：%s使用部门不在当前资产组织的可用范围之内",
                                "FaChangeBillSubmitOp_18", "fi-fa-opplugin"),
                            realcard.get("number")));
                    }
                }
            }
        }
        // 检查“未来适用”设置是否合法
        checkAdjustDepre(e);
        // These two checks do not throw. They add cancel messages for each offending row, so all
        // problems are reported together. The changeitem value is set even when the import is
        // cancelled.
        checkChangeItems(e);
        model.setValue("changeitem", changeItemsPK.toArray(new Object[0]));
    }

    /**
     * Builds "assetnumber-depreuseId-fieldKey", for example "A001-12-materialtype", with "rowId-"
     * in front when containsId is true. Every call shown passes false, so rows for the same card,
     * depreuse and property share a key.
     */
    private static String genItemClassMapKey(DynamicObject row, String fieldKey, boolean containsId) {
        StringBuilder key = new StringBuilder();
        if (containsId) {
            key.append(row.getLong("id")).append("-");
        }
        key.append(row.getString("assetnumber")).append("-");
        key.append(row.getLong("depreuse1_id")).append("-");
        key.append(fieldKey);
        return key.toString();
    }

    private void checkafterData(String name, String afterValue) {
        // Only four property names are validated, and any other name passes. Inside each case, a
        // parse failure or the range check's own exception is caught by the catch block and
        // replaced by that case's message.
        switch (name) {
            case "realaccountdate":
                try {
                    // The date must parse with the year-month-day pattern, or the import stops.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    sdf.parse(afterValue);
                } catch (Exception ex) {
                    throw new KDBizException(ResManager.loadKDString(
                            "日期类型错误", "FaChangeBillEditPlugin_12", "fi-fa-formplugin"));
                }
                break;
            case "preusingamount":
                try {
                    double preusingamount = Double.parseDouble(afterValue);
                    // Zero and negative amounts are rejected here, for example "0" or "-3". Text
                    // that is not a number fails the parse.
                    if (preusingamount <= 0) {
                        throw new KDBizException(ResManager.loadKDString(
                                "预计使用期间必须大于等于0", "FaChangeBillEditPlugin_13", "fi-fa-formplugin"));
                    }
                } catch (Exception ex) {
                    throw new KDBizException(ResManager.loadKDString(
                            "预计使用期间必须格式正确且大于等于0",
                            "FaChangeBillEditPlugin_14", "fi-fa-formplugin"));
                }
                break;
            case "originalval":
                try {
                    double originalval = Double.parseDouble(afterValue);
                    // The original value must be a number above zero. The range failure and the
                    // parse failure both end in the same message.
                    if (originalval <= 0) {
                        throw new KDBizException(ResManager.loadKDString(
                                "原值必须格式正确且大于等于0",
                                "FaChangeBillEditPlugin_15", "fi-fa-formplugin"));
                    }
                } catch (Exception ex) {
                    throw new KDBizException(ResManager.loadKDString(
                            "原值必须格式正确且大于等于0",
                            "FaChangeBillEditPlugin_15", "fi-fa-formplugin"));
                }
                break;
            case "preresidualval":
                try {
                    double preresidualval = Double.parseDouble(afterValue);
                    // The residual value may be zero, and only negative numbers or text that is
                    // not a number are rejected.
                    if (preresidualval < 0) {
                        throw new KDBizException(ResManager.loadKDString(
                                "预计净残值必须格式正确且大于等于0",
                                "FaChangeBillEditPlugin_16", "fi-fa-formplugin"));
                    }
                } catch (Exception ex) {
                    throw new KDBizException(ResManager.loadKDString(
                            "预计净残值必须格式正确且大于等于0",
                            "FaChangeBillEditPlugin_16", "fi-fa-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 解析值,如果是id则直接返回,如果是编码或名称,则从映射中获取id
     * 
     * @param prop
     *            字段的实体属性
     */
    private String parseValue(String rawValue, IDataEntityProperty prop, Map<String, String> fieldCnName_CnValue2id) {
        // A type value is accepted either as an entity id or as "Display(entity id)". The
        // bracketed form is resolved the same way as in afterImportData.
        if (prop instanceof ItemClassTypeProp) {
            ItemClassTypeProp type = (ItemClassTypeProp) prop;
            // An exact entity id is returned unchanged. Otherwise the bracketed form is tried, and
            // if that fails too the import stops.
            if (!QueryServiceHelper.exists("bos_entityobject", rawValue)) {
                // 标记全角括号统一为半角后是否能查到实体标识
                boolean quanjiao_kuohao = false;
                rawValue = rawValue.replaceAll("（", "(");
                int left = rawValue.lastIndexOf("(");
                String baseEntityId = rawValue.substring(left + 1, rawValue.length() - 1);
                if (QueryServiceHelper.exists("bos_entityobject", baseEntityId)) {
                    rawValue = baseEntityId;
                    quanjiao_kuohao = true;
                }
                if (!quanjiao_kuohao) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("找不到编码或名称为%1$s的%2$s", "FaChangeBillEditPlugin_17",
                                    "fi-fa-formplugin", new Object[0]),
                            rawValue, type.getDisplayName()));
                }
            }
            return rawValue;
        } else if (prop instanceof ItemClassProp) {
            // The third pass in afterImportData has already set an id here when one was found, so
            // the value is passed through.
            return rawValue;
        } else if (prop instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) prop;
            DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
            // The key "propertyName_value" must match the keys built in afterImportData. A value
            // missing from the map stops the import, naming the basedata's display name.
            StringBuilder key = new StringBuilder(prop.getName());
            key.append("_");
            key.append(rawValue);
            String id = fieldCnName_CnValue2id.get(key.toString());
            if (id == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("找不到编码或名称为%1$s的%2$s", "FaChangeBillEditPlugin_17",
                                "fi-fa-formplugin", new Object[0]),
                        rawValue, type.getDisplayName()));
            }
            return id;
        } else {
            // Values of non-basedata fields, such as amounts and dates, are returned as written.
            return rawValue;
        }
    }

    private void checkRepeatChangeField(DynamicObjectCollection fieldEntry) {
        // The key is "assetNumber_depreuseId_field", built with the field text as written in the
        // sheet, because this runs before the rewrite. For example, a second "A001_12_原值" row
        // stops the import.
        Set<String> changeField = new HashSet<>(fieldEntry.size());
        for (DynamicObject row : fieldEntry) {
            String assetNumber = row.getString("assetnumber");
            String field = row.getString("field");
            long depreuse = row.getLong(Fa.id("depreuse1"));
            boolean addRes = changeField.add(assetNumber + '_' + depreuse + '_' + field);
            if (!addRes) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("卡片【%1$s】有重复的变更字段【%2$s】。",
                                "FaChangeBillEditPlugin_19", "fi-fa-formplugin", new Object[0]),
                        assetNumber, field));
            }
        }
    }

    /**
     * 检查同一卡片同一折旧用途的“未来适用”值是否一致，以及变更字段是否允许做未来适用的变更
     *
     */
    private void checkAdjustDepre(ImportDataEventArgs e) {
        // Rows are grouped by "assetnumber_depreuseId". The first row of each group sets the
        // expected "apply in future" flag, and any later row that differs gets a cancel message at
        // its own index.
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity("fieldentry");
        Map<String, Boolean> adjustDepreMap = new HashMap<>(fieldEntry.size());
        for (int i = 0; i < fieldEntry.size(); i++) {
            DynamicObject row = fieldEntry.get(i);
            String realCardNumber = row.getString("assetnumber");
            long depreUseId = row.getLong(Fa.id("depreuse1"));
            String key = realCardNumber + '_' + depreUseId;
            String changeField = row.getString("field");
            boolean isAdjustDepre = row.getBoolean("isadjustdepre1");
            if (!adjustDepreMap.containsKey(key)) {
                adjustDepreMap.put(key, isAdjustDepre);
            } else {
                if (isAdjustDepre != adjustDepreMap.get(key)) {
                    addCancelMessage(e, i, ResManager.loadKDString("折旧用途相同的卡片，“未来适用”的值必须相同",
                            "FaChangeBillEditPlugin_26", "fi-fa-formplugin"));
                }
            }
            // A use-status change must be marked to apply in future.
            if ("fa_card_real.usestatus".equals(changeField) && !isAdjustDepre) {
                addCancelMessage(e, i, ResManager.loadKDString("变更使用状态时，只能做未来适用的变更。",
                        "FaChangeBillEditPlugin_24", "fi-fa-formplugin"));
            }
            // Any other field marked to apply in future must be in the allowed set, which is
            // compared against the rewritten "topic.property" field. One row can collect more than
            // one message.
            if (!"fa_card_real.usestatus".equals(changeField)
                    && !FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(changeField) && isAdjustDepre) {
                addCancelMessage(e, i, ResManager.loadKDString("本字段不能做未来适用的变更，请修改。",
                        "FaChangeBillEditPlugin_25", "fi-fa-formplugin"));
            }
        }
    }

    /**
     * excel中的变更字段必须是当前选择的变更类型包含的字段
     */
    private void checkChangeItems(ImportDataEventArgs e) {
        // The change type's entries give the allowed change items. Each becomes "topic.number",
        // the same form the fields were rewritten to, so the two can be compared directly.
        DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
        DynamicObjectCollection changeTypeEntry = changeType.getDynamicObjectCollection("changetypeentry");
        Set<Object> changeItemIdSet = new HashSet<>(changeTypeEntry.size());
        for (DynamicObject row : changeTypeEntry) {
            DynamicObject changeItem = row.getDynamicObject("changeitem");
            changeItemIdSet.add(changeItem.getPkValue());
        }
        Map<Object, DynamicObject> changItemMap =
            BusinessDataServiceHelper.loadFromCache(changeItemIdSet.toArray(new Object[0]), "fa_change_item");
        Set<String> changeFieldSet = new HashSet<>(changItemMap.size());
        for (DynamicObject changeItem : changItemMap.values()) {
            String topic = changeItem.getString("topic");
            String number = changeItem.getString("number");
            changeFieldSet.add(topic + "." + number);
        }
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity("fieldentry");
        for (int i = 0; i < fieldEntry.size(); i++) {
            DynamicObject row = fieldEntry.get(i);
            String field = row.getString("field");
            // Every row whose field is outside the change type gets its own cancel message.
            if (!changeFieldSet.contains(field)) {
                addCancelMessage(e, i, ResManager.loadKDString("变更字段不在变更类型包含的范围内，请检查。",
                        "FaChangeBillEditPlugin_27", "fi-fa-formplugin"));
            }
        }
    }

    /**
     * The message is attached to the given row at column 0, and the whole import is marked
     * cancelled. Messages from repeated calls build up on the same event.
     */
    private void addCancelMessage(ImportDataEventArgs e, int rowIndex, String msg) {
        e.addCancelMessage(rowIndex, 0, msg);
        e.setCancel(true);
    }
}
