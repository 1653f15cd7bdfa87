/*
 * Serves one FaAssetBookDaoImpl, created when the class loads and returned by every getInstance
 * call.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaAssetBookDao;
import kd.fi.fa.business.dao.impl.FaAssetBookDaoImpl;

/** 资产账簿数据访问工厂 */
public class FaAssetBookDaoFactory {

    private static final IFaAssetBookDao INSTANCE = new FaAssetBookDaoImpl();

    public static IFaAssetBookDao getInstance() {
        return INSTANCE;
    }
}
