package kd.fi.fa.business.calc;

import kd.bos.dataentity.entity.DynamicObject;

/** 卡片数据的读写入口：计算类经它取值、写值，不关心背后是表单模型还是数据包 */
public interface IObjWrapper {

    /** 被包装的数据包 */
    DynamicObject getDynamicObject();

    /** 字段值 */
    Object getValue(String key);

    /** 写字段值 */
    void setValue(String key, Object value);
}
