package kd.fi.fa.business.dao;

import kd.bos.orm.query.QFilter;

/** 变动类单据数据访问 */
public interface IFaChangeBillDao {

    /** 是否存在满足条件的单据 */
    boolean isExist(QFilter filter);
}
