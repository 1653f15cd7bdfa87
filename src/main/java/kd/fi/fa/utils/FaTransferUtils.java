/*
 * Looks up the base currency key of the main book of the form's accounting org, returning null as
 * soon as a link in that chain is missing.
 */
package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.fa.business.utils.FaBizUtils;

/** 转固单据工具 */
public class FaTransferUtils {

    /** 单据核算组织主账簿的本位币主键；没有组织、主账簿或本位币时为 null */
    public static Object getBaseCurrencyPK(IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Each step guards against null, so a missing org, book or base currency yields null
        // rather than an exception.
        DynamicObject book = org == null ? null : FaBizUtils.getAsstBookByOrg((Long) org.getPkValue());
        DynamicObject currency = book == null ? null : book.getDynamicObject("basecurrency");
        return currency == null ? null : currency.getPkValue();
    }
}
