/*
 * Serves one FaChangeBillDaoImpl, created when the class loads and shared by every caller of
 * getInstance.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaChangeBillDao;
import kd.fi.fa.business.dao.impl.FaChangeBillDaoImpl;

/** 变动类单据数据访问工厂 */
public class FaChangeBillDaoFactory {

    private static final IFaChangeBillDao INSTANCE = new FaChangeBillDaoImpl();

    public static IFaChangeBillDao getInstance() {
        return INSTANCE;
    }
}
