/*
 * Reads fa_assetbook records through BusinessDataServiceHelper for the IFaAssetBookDao contract.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.dao.IFaAssetBookDao;

/** 资产账簿数据访问实现 */
public class FaAssetBookDaoImpl implements IFaAssetBookDao {

    private static final String ENTITY = "fa_assetbook";

    @Override
    public DynamicObject[] query(QFilter[] filters) {
        // A null field list loads every field of each matching book.
        return BusinessDataServiceHelper.load(ENTITY, null, filters);
    }

    @Override
    public DynamicObject queryMainBookByOrg(Object orgId) {
        // Both filters must hold: the book belongs to the org and carries the ismainbook flag.
        return BusinessDataServiceHelper.loadSingle(ENTITY, null,
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true)});
    }

    @Override
    public DynamicObject queryCurrencyByBook(Object bookId) {
        // Loads only basecurrency, and returns null instead of failing when no book has that id.
        DynamicObject book = BusinessDataServiceHelper.loadSingle(bookId, ENTITY, "basecurrency");
        return book == null ? null : book.getDynamicObject("basecurrency");
    }
}
