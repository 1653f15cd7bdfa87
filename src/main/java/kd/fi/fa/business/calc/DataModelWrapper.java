package kd.fi.fa.business.calc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/** 包装表单模型：赋值经模型完成（类型转换、值更新事件） */
public class DataModelWrapper implements IObjWrapper {

    private final IDataModel model;

    public DataModelWrapper(IDataModel model) {
        this.model = model;
    }

    @Override
    public DynamicObject getDynamicObject() {
        return model.getDataEntity();
    }

    @Override
    public Object getValue(String key) {
        return model.getValue(key);
    }

    @Override
    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }
}
