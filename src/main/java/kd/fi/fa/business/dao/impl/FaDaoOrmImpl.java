package kd.fi.fa.business.dao.impl;

import kd.fi.fa.common.util.Fa;

/** ORM 数据访问公共方法 */
public class FaDaoOrmImpl {

    /** 点号拼接属性路径，如 dot("assetbook", "basecurrency") 得到 assetbook.basecurrency */
    public static String dot(String... props) {
        return Fa.dot(props);
    }
}
