/*
 * Plain bean for one factor column, with only getters and setters, so it can round-trip through
 * the JSON list that AbstractDepreSplitSetUpForm reads from the page cache under DSFields. The
 * basedata and assistant key prefixes matter because setFactorColumnMeta removes old columns by
 * them.
 */
package kd.fi.fa.formplugin;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 折旧分摊因子列：一个核算维度在分摊分录上对应的动态列，以 JSON 存于页面缓存
 */
public class DSField {

    /** 维度值类型："1" 基础资料，"2" 辅助资料 */
    private String dataType;

    /** 基础资料为实体编码，辅助资料为辅助资料类别 id */
    private String entityId;

    /** 分录上的列标识，如 basedata0、assistant0 */
    private String fieldKey;

    /** 列名（维度名称） */
    private LocaleString fieldName;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }
}
