/*
 * Answers whether any fa_asset_devalue bill matches a filter the caller builds, wrapping that
 * single filter in the array QueryServiceHelper.exists takes.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.IFaChangeBillDao;

/**
 * 变动类单据数据访问实现。它服务的单据是以 changebillentry 为明细的资产减值清单：
 * 调用方用 id 不等于本单排除单据自身，所以查询的是同一实体。
 */
public class FaChangeBillDaoImpl implements IFaChangeBillDao {

    private static final String ENTITY = "fa_asset_devalue";

    @Override
    public boolean isExist(QFilter filter) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[] {filter});
    }
}
