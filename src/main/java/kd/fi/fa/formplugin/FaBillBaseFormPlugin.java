/*
 * Base plugin for asset bills with two helpers for subclasses: one settles bill numbers in import
 * source rows from each organisation's code rule, the other deletes entry rows whose referenced
 * record matches a set of keys. The first acts on the import source maps, the second on the
 * current model.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.coderule.CodeRuleService;

/** 固定资产单据表单插件基类 */
public abstract class FaBillBaseFormPlugin extends AbstractBillPlugIn {

    /**
     * 引入时按所属组织的编码规则处理单据编号：组织有编码规则时编号取自规则，
     * 没有规则时须在引入数据中填写编号。
     *
     * @param entityId 单据实体
     * @param e 引入初始化参数
     * @param orgField 所属组织字段
     */
    @SuppressWarnings("unchecked")
    protected void importCheckCodeRule(String entityId, InitImportDataEventArgs e, String orgField) {
        List<Map<String, Object>> sources = e.getSourceDataList();
        for (int i = 0; i < sources.size(); i++) {
            Map<String, Object> source = sources.get(i);
            Object org = source.get(orgField);
            // The org cell is read as a map with a number key; any other shape counts as no org.
            Object orgNumber = org instanceof Map ? ((Map<String, Object>) org).get("number") : null;
            DynamicObject orgObj = orgNumber == null ? null
                    : QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] {new QFilter("number", "=", orgNumber)});
            // An unknown org is left to the bill's own checks.
            if (orgObj == null) {
                continue;
            }
            // The rule is looked up for a new, empty bill of entityId in the row's org.
            CodeRuleService codeRule = CodeRuleService.getInstance(BusinessDataServiceHelper.newDynamicObject(entityId), orgObj.getString("id"));
            // Where a rule exists, its number replaces any billno given in the import.
            if (codeRule.isExistRule()) {
                source.put("billno", codeRule.getNumber());
            } else if (StringUtils.isBlank(source.get("billno"))) {
                e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("组织【%s】没有可用的编码规则，单据编号不能为空。",
                        "FaBillBaseFormPlugin_0", "fi-fa-formplugin"), orgNumber));
            }
        }
    }

    /**
     * 删除分录中基础资料字段的主键（文本，空值记为 "0"）在集合中的行。
     *
     * @param entryName 分录名
     * @param fieldName 对比字段
     * @param pks 对比值集合
     * @param initFlag 初始化标识：为 true 时在初始化状态下删除，不触发删行事件
     * @return 删除的行数
     */
    protected int removeOldRows(String entryName, String fieldName, Set<String> pks, Boolean initFlag) {
        IDataModel model = this.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryName);
        List<Integer> removed = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject value = rows.get(i).getDynamicObject(fieldName);
            // An empty field is compared as "0"; e.g. pks {"0", "101"} removes rows with no value
            // and rows pointing to 101.
            if (pks.contains(value == null ? "0" : value.getPkValue().toString())) {
                removed.add(i);
            }
        }
        // Returning here skips the init toggle and the delete call when nothing matches.
        if (removed.isEmpty()) {
            return 0;
        }
        // Boolean.TRUE.equals treats a null flag as false.
        if (Boolean.TRUE.equals(initFlag)) {
            model.beginInit();
        }
        // All matched indexes, in ascending order, are deleted in one call.
        model.deleteEntryRows(entryName, removed.stream().mapToInt(Integer::intValue).toArray());
        if (Boolean.TRUE.equals(initFlag)) {
            model.endInit();
        }
        return removed.size();
    }
}
