/*
 * Supplies two parts of the depreciation split setup. One is a filter on accounting dimensions,
 * limited to those attached to the organisation's accounts. The other is the list of factor
 * columns built from the chosen dimensions, each column carrying the dimension's data type, source
 * entity, key and display name.
 */
package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.formplugin.DSField;

/** 折旧分摊设置工具：可用核算维度与因子列 */
public class FaDepreSplitUtil {

    /**
     * 核算组织可使用的核算维度（bd_asstacttype）过滤条件：该组织会计科目上挂的核算维度，
     * 且值类型为基础资料或辅助资料（可作为分摊因子）
     */
    public static List<QFilter> getAssTypeFilter(long orgId) {
        // A set, so a dimension attached to several accounts enters the id filter once.
        Set<Object> ids = new HashSet<>();
        for (DynamicObject account : BusinessDataServiceHelper.load("bd_account", "asstypes",
                new QFilter[] {new QFilter("org", "=", orgId)})) {
            for (DynamicObject row : account.getDynamicObjectCollection("asstypes")) {
                // Reads the id of each account's dimension row straight from the "_id" column,
                // without loading the dimension itself.
                ids.add(row.get("fbasedataid_id"));
            }
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", ids));
        // Value type "3" is excluded; only the other value types reach the picker.
        filters.add(new QFilter("valuetype", "!=", "3"));
        return filters;
    }

    /**
     * 按所选核算维度生成因子列，列标识的编号与打开已保存设置时（DepreSplitSetUpEdit.getEntityType）一致，
     * 以便调整维度时保留未变的因子列
     */
    public static List<DSField> generateFields(DynamicObjectCollection asstypes) {
        List<DSField> fields = new ArrayList<>();
        int i = 0;
        // Separate counters: i numbers base-data columns, j numbers assistant columns.
        int j = 0;
        for (DynamicObject row : asstypes) {
            DynamicObject asstype = row.getDynamicObject("fbasedataid");
            String valueType = asstype.getString("valuetype");
            DSField field = new DSField();
            field.setDataType(valueType);
            if ("1".equals(valueType)) {
                field.setEntityId(asstype.getString("valuesource.number"));
                field.setFieldKey("basedata" + i);
                field.setFieldName(new LocaleString(asstype.getString("valuesource.name")));
                ++i;
            } else if ("2".equals(valueType)) {
                field.setEntityId(asstype.getString("assistanttype.id"));
                field.setFieldKey("assistant" + j);
                field.setFieldName(new LocaleString(asstype.getString("assistanttype.name")));
                ++j;
            }
            fields.add(field);
            // i also advances once for every row, so a base-data row moves it by two; for
            // dimensions base, assistant, base the keys are basedata0, assistant0, basedata3.
            ++i;
        }
        return fields;
    }
}
