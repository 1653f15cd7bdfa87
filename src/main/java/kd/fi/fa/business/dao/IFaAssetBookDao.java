package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** 资产账簿数据访问 */
public interface IFaAssetBookDao {

    /** 按条件取资产账簿 */
    DynamicObject[] query(QFilter[] filters);

    /** 核算组织的主账簿，没有时为 null */
    DynamicObject queryMainBookByOrg(Object orgId);

    /** 账簿的本位币，账簿不存在时为 null */
    DynamicObject queryCurrencyByBook(Object bookId);
}
