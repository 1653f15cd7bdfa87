/*
 * Helps forms tie date fields to accounting periods and walk through periods: setDate and
 * setDateDifPeriod find the org's main book and its current period, set the date edit's bounds and
 * may default the date, while queryNeighborPeriod steps through all periods of one period type
 * ordered by begin date.
 */
package kd.fi.fa.business.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.common.util.DateUtil;

/** 固定资产业务工具 */
public class FaBizUtils {

    private static final String PERIOD = "bd_period";

    /** 核算组织的主账簿，没有时为 null */
    public static DynamicObject getAsstBookByOrg(Long orgId) {
        return FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(orgId);
    }

    /** 核算组织的全部资产账簿（含期间类型） */
    public static List<DynamicObject> getAsstBooksByOrg(long orgId) {
        return Arrays.asList(BusinessDataServiceHelper.load("fa_assetbook", "id,periodtype",
                new QFilter[] {new QFilter("org", "=", orgId)}));
    }

    /**
     * 日期字段限定在单据核算组织主账簿的当前期间：最小为期间开始日期，limitMax 为 true 时最大为期间结束日期；
     * 新增单据时，日期默认为今天，今天不在当前期间时取期间内离今天最近的一天。
     */
    public static void setDate(IFormView view, String dateKey, DateEdit dateEdit, boolean limitMax, boolean isAddNew) {
        IDataModel model = view.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject book = org == null ? null : getAsstBookByOrg((Long) org.getPkValue());
        DynamicObject period = book == null ? null : book.getDynamicObject("curperiod");
        // Without an org, main book or current period the field keeps its value and gets no
        // limits.
        if (period == null) {
            return;
        }
        Date begin = period.getDate("begindate");
        Date end = period.getDate("enddate");
        dateEdit.setMinDate(begin);
        if (limitMax) {
            dateEdit.setMaxDate(end);
        }
        if (isAddNew) {
            Date today = DateUtil.getDateFormat(new Date(), true);
            // Example: period 1 to 31 March and today 5 April gives 31 March, today 20 February
            // gives 1 March; the clamp to the end date applies even when limitMax is false.
            model.setValue(dateKey, today.before(begin) ? begin : today.after(end) ? end : today);
        }
    }

    /** 与期间同一期间类型、相隔 offset 期的期间，没有时为 null */
    public static DynamicObject queryNeighborPeriodByDo(DynamicObject period, int offset) {
        return queryNeighborPeriod(period.getPkValue(), offset);
    }

    /** 与该期间同一期间类型、相隔 offset 期的期间（按开始日期排序），没有时为 null */
    public static DynamicObject queryNeighborPeriod(Object periodId, int offset) {
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, PERIOD);
        if (period == null) {
            return null;
        }
        // All periods of the same type, ordered by begin date, so list position gives the step.
        DynamicObject[] periods = BusinessDataServiceHelper.load(PERIOD, null,
                new QFilter[] {new QFilter("periodtype", "=", period.getLong("periodtype_id"))}, "begindate");
        for (int i = 0; i < periods.length; i++) {
            if (periods[i].getLong("id") == period.getLong("id")) {
                int index = i + offset;
                // Example: offset -1 returns the period before, offset 1 the one after; stepping
                // past either end gives null.
                return index >= 0 && index < periods.length ? periods[index] : null;
            }
        }
        // Reached only if the period is missing from its own type's list.
        return null;
    }

    /**
     * 日期字段限定在单据核算组织主账簿的当前期间（同 setDate）；resetDate 为 true 时（新增单据、切换组织），
     * 只有日期为空或落在其他期间时才重新取默认日期，当前期间内已填的日期保留。
     */
    public static void setDateDifPeriod(IFormView view, String dateKey, DateEdit dateEdit, boolean limitMax, boolean resetDate) {
        DynamicObject org = (DynamicObject) view.getModel().getValue("org");
        DynamicObject book = org == null ? null : getAsstBookByOrg((Long) org.getPkValue());
        DynamicObject period = book == null ? null : book.getDynamicObject("curperiod");
        Date date = (Date) view.getModel().getValue(dateKey);
        // The check is inclusive at both ends; with no current period the date counts as outside,
        // though setDate then returns without changes.
        boolean inPeriod = date != null && period != null
                && !date.before(period.getDate("begindate")) && !date.after(period.getDate("enddate"));
        // With resetDate false the bounds are still set but the value is not replaced.
        setDate(view, dateKey, dateEdit, limitMax, resetDate && !inPeriod);
    }
}
