/*
 * Validates and fills in a financial asset card bill while its row is imported, throwing a
 * KDBizException at the first rule the data breaks. handleImport first checks cards that come from
 * lease contracts against the real card and the stored financial card. It then sets defaults and
 * derived values on the shared BillModel: asset book, currency, net worth, net amount, expected
 * usage periods and accounting period. It also checks amounts and dates against the asset book.
 * Subclasses can change the entity names, the initial-card switch and the asset book check through
 * the protected hooks.
 */
package kd.fi.fa.formplugin.importhandler;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.cache.FaBusinessImportCardThreadCacheUtil;
import kd.fi.fa.cache.FaImportCardThreadCacheUtil;
import kd.fi.fa.common.util.Fa;

public class FinCardImportHandler {

    public void handleImport(BillModel model, ImportDataEventArgs e) {
        // The lease check runs first so it compares the imported values before setDefaultValue
        // rewrites fields such as preusingamount and depredamount.
        checkUpdateFinCard4LeaseContract(model, e);
        setDefaultValue(model);
    }

    /**
     * 校验租赁合同生成的财务卡片导入时不能修改关键字段
     */
    protected void checkUpdateFinCard4LeaseContract(BillModel model, ImportDataEventArgs e) {
        // The real card is found by the number in the raw source row, limited to the organization
        // already set on the bill.
        Object realCardNumber = e.getSourceData().get("number");
        // An entity loaded from the database means the import updates an existing card; otherwise
        // it creates a new one.
        boolean isUpdate = model.getDataEntity().getDataEntityState().getFromDatabase();
        DynamicObject finCardBill = model.getDataEntity();
        long orgId = finCardBill.getLong(Fa.dot("org", "id"));
        DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real", "sourceflag",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("number", "=", realCardNumber)});
        // With no matching real card the flag becomes an empty string, so neither lease flag
        // matches and no lease rule applies.
        Object realCardSourceFlag = realCard == null ? "" : realCard.get("sourceflag");
        boolean card4Lease = SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)
                || SourceFlagEnum.LEASECONTRACT.name().equals(realCardSourceFlag);

        // Only the presence of the originalamount key is tested, so a lease card is rejected even
        // if that column is empty, on both new and update imports.
        if (e.getSourceData().containsKey("originalamount") && card4Lease) {
            throw new KDBizException(ResManager.loadKDString("来源于租赁合同的卡片不能导入原币", "FinCardImportHandler_28", "fi-fa-formplugin", new Object[0]));
        }

        if (isUpdate) {
            if (card4Lease) {
                long finCardId = finCardBill.getLong("id");
                String queryField = String.join(",", "originalval", "preusingamount", "depredamount", "accumdepre", "addupyeardepre", Fa.dot("depreuse", "id"));
                // The persisted card is read by id so its stored values can be compared with the
                // values the import has just mapped onto the bill.
                DynamicObject finCardByData = QueryServiceHelper.queryOne("fa_card_fin", queryField,
                        new QFilter[]{new QFilter("id", "=", finCardId)});

                // Cards from an initial lease contract lock six fields; cards from an ordinary
                // lease contract lock only original value, expected usage periods and depreciation
                // use.
                if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)) {
                    //初始化租赁合同下推的初始化财务卡片关键字段(原值、预计使用期间、已折旧期间、累计折旧、本年累计折旧、折旧用途)不能修改
                    if (finCardByData.getBigDecimal("originalval").compareTo(finCardBill.getBigDecimal("originalval")) != 0) {
                        throw new KDBizException(ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片资产原值不能修改",
                                "FinCardImportHandler_13", "fi-fa-formplugin", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("preusingamount").compareTo(finCardBill.getBigDecimal("preusingamount")) != 0) {
                        throw new KDBizException(ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片预计使用期间不能修改",
                                "FinCardImportHandler_14", "fi-fa-formplugin", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("depredamount").compareTo(finCardBill.getBigDecimal("depredamount")) != 0) {
                        throw new KDBizException(ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片已折旧期间不能修改",
                                "FinCardImportHandler_15", "fi-fa-formplugin", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("accumdepre").compareTo(finCardBill.getBigDecimal("accumdepre")) != 0) {
                        throw new KDBizException(ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片累计折旧不能修改",
                                "FinCardImportHandler_16", "fi-fa-formplugin", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("addupyeardepre").compareTo(finCardBill.getBigDecimal("addupyeardepre")) != 0) {
                        throw new KDBizException(ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片本年累计折旧不能修改",
                                "FinCardImportHandler_17", "fi-fa-formplugin", new Object[0]));
                    }
                    // Depreciation use is compared by its id as a long, not by the object.
                    if (finCardByData.getLong(Fa.dot("depreuse", "id")) != finCardBill.getLong(Fa.dot("depreuse", "id"))) {
                        throw new KDBizException(ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片折旧用途不能修改",
                                "FinCardImportHandler_18", "fi-fa-formplugin", new Object[0]));
                    }
                } else {
                    //租赁合同下推的财务卡片已折旧期间、累计折旧、本年累计折旧不进行控制可以修改
                    if (finCardByData.getBigDecimal("originalval").compareTo(finCardBill.getBigDecimal("originalval")) != 0) {
                        throw new KDBizException(ResManager.loadKDString("租赁合同下推的财务卡片资产原值不能修改",
                                "FinCardImportHandler_19", "fi-fa-formplugin", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("preusingamount").compareTo(finCardBill.getBigDecimal("preusingamount")) != 0) {
                        throw new KDBizException(ResManager.loadKDString("租赁合同下推的财务卡片预计使用期间不能修改",
                                "FinCardImportHandler_20", "fi-fa-formplugin", new Object[0]));
                    }
                    if (finCardByData.getLong(Fa.dot("depreuse", "id")) != finCardBill.getLong(Fa.dot("depreuse", "id"))) {
                        throw new KDBizException(ResManager.loadKDString("租赁合同下推的财务卡片折旧用途不能修改",
                                "FinCardImportHandler_21", "fi-fa-formplugin", new Object[0]));
                    }
                }
            }
        } else {
            // New imports of lease-sourced cards are always refused; such cards must be generated
            // by pushing from the real card.
            if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)) {
                throw new KDBizException(ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片不能通过新增引入，请在初始化实物卡片中下推生成",
                        "FinCardImportHandler_22", "fi-fa-formplugin", new Object[0]));
            }
            if (SourceFlagEnum.LEASECONTRACT.name().equals(realCardSourceFlag)) {
                throw new KDBizException(ResManager.loadKDString("租赁合同下推的财务卡片不能通过新增引入",
                        "FinCardImportHandler_23", "fi-fa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 初始化默认值
     *
     */
    protected void setDefaultValue(BillModel model) {
        model.setValue("isimport", true);
        // getAssetBook4Import throws when org, depreciation use or the book is missing, so
        // everything below can rely on a non-null book.
        DynamicObject assetBook = getAssetBook4Import(model);
        model.setValue("assetbook", assetBook.getPkValue());// 资产账簿
        // The book's period type is used later to count periods per year and to find the
        // accounting period.
        DynamicObject periodType = assetBook.getDynamicObject("periodtype");// 会计期间类型;

        // 原币金额默认等于原值;
        BigDecimal oriVal = (BigDecimal) model.getValue("originalval");// 资产原值;

        // 基准币
        model.setValue("basecurrency", assetBook.getDynamicObject("basecurrency").getPkValue());
        // basecurrency is set just above, so an empty currency defaults to the base currency with
        // rate 1 and an original amount equal to the original value.
        if (null == model.getValue("currency")) {
            model.setValue("currency", model.getValue("basecurrency"));
            model.setValue("currencyrate", BigDecimal.ONE);
            model.setValue("originalamount", oriVal);
        }
        // The full original value is recorded as this year's and this month's original-value
        // change, with zero monthly depreciation change.
        model.setValue("yearorigvalchg", oriVal);
        model.setValue("monthdeprechg", BigDecimal.ZERO);
        model.setValue("monthorigvalchg", oriVal);

        // Empty accumulated depreciation counts as zero; negative values are rejected.
        BigDecimal accumVal = null == model.getValue("accumdepre") ? BigDecimal.ZERO
                : (BigDecimal) model.getValue("accumdepre");// 累计折旧;
        if (accumVal.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException(ResManager.loadKDString("累计折旧不能为负数", "FinCardImportHandler_0", "fi-fa-formplugin", new Object[0]));
        }
        // Example: original value 1000 and accumulated depreciation 300 give net worth 700;
        // accumulated 1200 would give -200 and be rejected.
        BigDecimal netWorth = oriVal.subtract(accumVal);// 原值减去累计折旧
        if (netWorth.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException(ResManager.loadKDString("原值不能小于累计折旧。", "FinCardImportHandler_1", "fi-fa-formplugin", new Object[0]));
        } else {
            model.setValue("networth", netWorth);
        }

        BigDecimal yearVal = null == model.getValue("addupyeardepre") ? BigDecimal.ZERO
                : (BigDecimal) model.getValue("addupyeardepre");// 本年累计折旧;
        // Accumulated depreciation must cover this year's part; for example, accumulated 300 with
        // year-to-date 400 is rejected.
        if (accumVal.compareTo(yearVal) < 0) {
            throw new KDBizException(ResManager.loadKDString("累计折旧不能小于本年累计折旧。", "FinCardImportHandler_25", "fi-fa-formplugin", new Object[0]));
        }

        BigDecimal decVal = null == model.getValue("decval") ? BigDecimal.ZERO
                : (BigDecimal) model.getValue("decval");// 减值;
        // Example: net worth 700 minus impairment 100 gives net amount 600; impairment 800 would
        // give -100 and be rejected.
        BigDecimal netAmount = netWorth.subtract(decVal);// 净值
        if (netAmount.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException(ResManager.loadKDString("原值不能小于累计折旧与减值准备之和", "FinCardImportHandler_2", "fi-fa-formplugin", new Object[0]));
        } else {
            model.setValue("netamount", netAmount);
        }
        // Bill status A is set for every entity type except fa_initcard_fin.
        if (!"fa_initcard_fin".equalsIgnoreCase(model.getDataEntityType().getName())) {
            model.setValue("billstatus", BillStatus.A);
        }
        model.setValue("auditor", model.getValue("creator"));
        // Creation time and audit date share one instant, and the auditor is the creator.
        Date date = new Date();
        model.setValue("createtime", date);// 创建时间
        model.setValue("auditdate", date);// 审核日期

        BigDecimal preUseValue = (BigDecimal) model.getValue("preusingamount");
        // intValue drops the fraction, so 12.9 becomes 12; an empty value counts as 0.
        int preUseAmount = preUseValue == null ? 0 : preUseValue.intValue();// 预计使用期间
        if (preUseAmount < 0) {
            throw new KDBizException(ResManager.loadKDString("预计使用期间需要正整数。",
                    "FinCardImportHandler_3", "fi-fa-formplugin", new Object[0]));
        }
        // 预计使用期间默认取的是资产分类对应的资产政策对应里面的使用年限*年度对应的会计期间数量;
        if (null == model.getValue("preusingamount") || preUseAmount == 0) {
            // The real card is looked up by number alone in the entity from getRealCardEntityName,
            // to get its asset category.
            QFilter filterRe = new QFilter("number", "=", model.getValue("number"));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getRealCardEntityName(), "assetcat", new QFilter[]{filterRe});
            // If no real card exists, the error states that financial cards can only be imported
            // as updates.
            if (StringUtils.isBlank(dynamicObject)) {
                String errorMsg = String.format(ResManager.loadKDString("%s：财务卡片只能更新引入，不存在对应的财务卡片。",
                        "FinCardImportHandler_4", "fi-fa-formplugin", new Object[0]), model.getValue("number"));
                throw new KDBizException(errorMsg);
            }
            DynamicObject assetcat = dynamicObject.getDynamicObject("assetcat");
            long depresystemId = assetBook.getDynamicObject("depresystem").getLong("id");
            // The policy entry comes from the book's depreciation system and the card's asset
            // category; when none matches, preusingamount stays as imported.
            DynamicObject assetPolicyEntry = getAssetPolicyEntryByBook(depresystemId, assetcat);
            if (assetPolicyEntry != null) {
                // 取assetPolicyEntry中的使用年限*年度对应的会计期间数量
                Calendar ca = Calendar.getInstance();
                ca.setTime(model.getDataEntity().getDate("finaccountdate"));
                // Expected periods equal use years times the periods in the accounting date's year
                // for the book's period type; for example, 5 years × 12 periods = 60.
                model.setValue("preusingamount", assetPolicyEntry.getInt("useyear") * FaBusinessImportCardThreadCacheUtil.getYearPeriodType(
                        ca.get(Calendar.YEAR), periodType.getLong("id")));
            }
        }

        BigDecimal depreAmount = null == model.getValue("depredamount") ? BigDecimal.ZERO
                : (BigDecimal) model.getValue("depredamount"); // 已折旧期间
        // Depreciated periods are kept as a double and written back that way, so unlike
        // preusingamount a fraction is not dropped.
        Double depreAInt = depreAmount.doubleValue();
        if (depreAInt < 0) {
            throw new KDBizException(ResManager.loadKDString("已折旧期间数不能为负数", "FinCardImportHandler_5", "fi-fa-formplugin", new Object[0]));
        }
        //约束已折旧期间和累计折旧控制
        if (depreAmount.compareTo(BigDecimal.ZERO) == 0 && accumVal.compareTo(BigDecimal.ZERO) != 0) {
            throw new KDBizException(ResManager.loadKDString("已折旧期间数”和“累计折旧”要么全部为0，要么全部不为0。",
                    "FinCardImportHandler_6", "fi-fa-formplugin", new Object[0]));
        }
        if (depreAmount.compareTo(BigDecimal.ZERO) != 0 && accumVal.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(ResManager.loadKDString("已折旧期间数”和“累计折旧”要么全部为0，要么全部不为0。",
                    "FinCardImportHandler_6", "fi-fa-formplugin", new Object[0]));
        }

        model.setValue("depredamount", depreAInt);
        model.setValue("isneeddepre", "1");
        Date finAccountDate = (Date) model.getValue("finaccountdate");
        // The accounting period is found from the book's period type and the card's accounting
        // date through the import thread cache.
        DynamicObject bizPeriod = FaImportCardThreadCacheUtil.getBizPeriod(
                periodType.getPkValue(), finAccountDate);

        // 非期初卡片必须能找到入账日期对应的期间
        if (!ifInitFincard()) {
            // With ifInitFincard false, as here, a missing period always stops the import.
            if (bizPeriod  == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s在系统中找不到对应的期间，请维护期间后再试",
                        "FinCardImportHandler_7", "fi-fa-formplugin", new Object[0]), finAccountDate));
            }
        }

        // When an initial card has no matching period, the period fields stay unset and the
        // first-period check on year-to-date depreciation is skipped.
        if (bizPeriod != null) {
            model.setValue("period", bizPeriod.get("id"));
            model.setValue("bizperiod", bizPeriod.get("id"));
            // Here getEntityName returns fa_card_fin, so only an overriding subclass reaches this
            // branch, which reads the period number from the book's start period instead of the
            // card's period.
            if ("fa_initcard_fin".equals(getEntityName())) {
                // 期初财务卡片
                int periodNumber = assetBook.getDynamicObject("startperiod").getInt("periodnumber");
                // 账簿启用期间为第一期时，本年累计折旧必须等于0
                if (periodNumber == 1 && yearVal.compareTo(BigDecimal.ZERO) != 0) {
                    throw new KDBizException(ResManager.loadKDString(
                            "账簿启用期间为第一期，本年累计折旧必须等于0",
                            "FinCardImportHandler_27", "fi-fa-formplugin", new Object[0]));
                }
            } else {
                int periodNumber = bizPeriod.getInt("periodnumber");
                // 入账期间为本年第一期时，本年累计折旧必须等于0
                if (periodNumber == 1 && yearVal.compareTo(BigDecimal.ZERO) != 0) {
                    throw new KDBizException(ResManager.loadKDString(
                            "财务卡片入账日期为本年第一期，本年累计折旧必须等于0",
                            "FinCardImportHandler_26", "fi-fa-formplugin", new Object[0]));
                }
            }
        }

        // For non-initial cards the accounting date may not precede the begin date of the book's
        // start period or of its current period.
        if (!ifInitFincard()) {
            Date begindate = assetBook.getDynamicObject("startperiod").getDate("begindate");
            if (finAccountDate.compareTo(begindate) < 0) {
                throw new KDBizException(ResManager.loadKDString(
                        "财务卡片入账日期不能早于账簿启用期间的开始日期",
                        "FinCardImportHandler_8", "fi-fa-formplugin", new Object[0]));
            }

            Date bookBiginDate = assetBook.getDynamicObject("curperiod").getDate("begindate");
            if (finAccountDate.compareTo(bookBiginDate) < 0) {
                throw new KDBizException(ResManager.loadKDString(
                        "财务卡片入账日期不能早于账簿的当前期间的开始日期",
                        "FinCardImportHandler_9", "fi-fa-formplugin", new Object[0]));
            }
        }

        model.setValue("endperiod_id", 99999999999L); // 到期期间，默认为 99999999999

    }

    /**
     * 根据折旧体系 + 资产分类，返回资产政策分录
     */
    protected DynamicObject getAssetPolicyEntryByBook(final long depresystemId, final DynamicObject assetCat) {
        // The depreciation system is loaded by id with the full fa_depresystem type so its asset
        // policy entries are available.
        DynamicObject dyn = null;
        // 查询折旧体系 + 资产政策分录
        dyn = BusinessDataServiceHelper.loadSingle(depresystemId, EntityMetadataCache.getDataEntityType("fa_depresystem"));
        DynamicObjectCollection entrysDOC = dyn.getDynamicObjectCollection("assetpolicy_entry");

        // 根据资产分类获取到资产政策分录的对象
        String cardAssetNumber = null;// 卡片资产分类的LongNumber
        String rowAssetCatNumber = null;// 分录资产分类的LongNumber
        int differenceLength = 0;
        int minDifference = 999;
        DynamicObject selectedRow = null;// 选中的要返回的数据
        // The entry with the longest matching category prefix wins. For a card category 01.02.03,
        // entries 01 (difference 6) and 01.02 (difference 3) both match and 01.02 is chosen. An
        // exact match ends the loop. On equal differences the earlier row is kept, and null is
        // returned when nothing matches.
        for (int i = 0; i < entrysDOC.size(); i++) {
            DynamicObject wholeRow = entrysDOC.get(i);
            DynamicObject rowAssetCat = (DynamicObject) wholeRow.get("assetcat");// 资产分类
            cardAssetNumber = assetCat.getString("longnumber");
            rowAssetCatNumber = rowAssetCat.getString("longnumber");
            if (cardAssetNumber.indexOf(rowAssetCatNumber) == 0) {
                differenceLength = cardAssetNumber.length() - rowAssetCatNumber.length();
                // 直接相等
                if (differenceLength == 0) {
                    selectedRow = wholeRow;
                    break;
                }
                // 找到相差最小值的那个
                if (differenceLength < minDifference) {
                    minDifference = differenceLength;
                    selectedRow = wholeRow;
                }
            }
        }
        return selectedRow;
    }

    /**
     * Subclasses override this entity name; the fa_initcard_fin branch in setDefaultValue depends
     * on it.
     */
    protected String getEntityName() {
        return "fa_card_fin";
    }

    /**
     * Entity used to find the real card's asset category when expected periods must be derived.
     */
    protected String getRealCardEntityName() {
        return "fa_card_real";
    }

    /**
     * 获取卡片资产账簿，基于组织、折旧用途从缓存中获取，不需要每次去循环加载了。
     */
    private DynamicObject getAssetBook4Import(BillModel model) {

        // Organization and depreciation use are both required because together they key the asset
        // book lookup in the thread cache.
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (null == org) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空", "FinCardImportHandler_10", "fi-fa-formplugin", new Object[0]));
        }

        DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
        if (null == depreuse) {
            throw new KDBizException(ResManager.loadKDString("折旧用途不能为空", "FinCardImportHandler_11", "fi-fa-formplugin", new Object[0]));
        }

        DynamicObject assetBook = FaImportCardThreadCacheUtil.getAssetBook(org.get("id"), depreuse.get("id"));
        if (assetBook == null) {
            throw new KDBizException(ResManager.loadKDString("组织和折旧用途对应的资产账簿不存在", "FinCardImportHandler_12", "fi-fa-formplugin", new Object[0]));
        }

        // The extension hook runs after the book is found and before any of its values are written
        // to the model, so an override can reject the book by throwing.
        verifyAssetBook(model, assetBook);

        return assetBook;
    }

    /**
     * 校验资产账簿
     */
    protected void verifyAssetBook(BillModel model, DynamicObject assetBook) {
        //extendedpoint
    }

    /**
     * Returning false makes the accounting period mandatory and applies the date checks against
     * the book's start and current periods.
     */
    protected boolean ifInitFincard() {
        return false;
    }
}
