package kd.fi.fa.business.calc;

import kd.bos.dataentity.entity.DynamicObject;

/** 计算时对单据数据的统一读写：可包装表单模型或数据包 */
public interface IObjWrapper {

    /** 被包装的单据数据 */
    DynamicObject getDynamicObject();

    Object getValue(String key);

    void setValue(String key, Object value);
}
