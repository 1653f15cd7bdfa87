/*
 * Wraps the code rule that applies to one bill: the rule is looked up once, by the bill's entity
 * name and the given org, when getInstance builds the object, and later calls reuse it, so a
 * change of org or bill type needs a new instance.
 */
package kd.fi.fa.business.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/** 单据编码规则服务：按单据实体和组织取编码规则并生成单据编号 */
public class CodeRuleService {

    private final DynamicObject bill;
    private final DynamicObject rule;

    private CodeRuleService(DynamicObject bill, String orgId) {
        this.bill = bill;
        this.rule = CodeRuleServiceHelper.getCodeRule(bill.getDataEntityType().getName(), bill, orgId);
    }

    public static CodeRuleService getInstance(DynamicObject bill, String orgId) {
        return new CodeRuleService(bill, orgId);
    }

    /** 单据在该组织下是否有可用的编码规则 */
    public boolean isExistRule() {
        return rule != null;
    }

    /** 编码规则是否在新增时显示编号 */
    public boolean isAddView() {
        return rule != null && rule.getBoolean("isaddview");
    }

    /** 取下一个编号，每取一次流水号前进一位 */
    public String getNumber() {
        return CodeRuleServiceHelper.getNumber(rule, bill);
    }
}
