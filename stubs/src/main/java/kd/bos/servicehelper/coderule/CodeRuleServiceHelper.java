// Stand-in for the platform's code rule service: rules are seeded bos_coderule rows (entity, org or
// none for all orgs, prefix, serial length, next serial); each number taken advances the stored serial.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CodeRuleServiceHelper {
    /** The rule of the entity for the org (a rule of the org before one for all orgs), or null. */
    public static DynamicObject getCodeRule(String entityId, DynamicObject data, String orgId) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("bos_coderule", null,
                new QFilter[] {new QFilter("bizobject", "=", entityId), new QFilter("enable", "=", true)});
        DynamicObject general = null;
        for (DynamicObject rule : rules) {
            String ruleOrg = String.valueOf(rule.get("org_id"));
            if (ruleOrg.equals(orgId)) {
                return rule;
            }
            if ("0".equals(ruleOrg) && general == null) {
                general = rule;
            }
        }
        return general;
    }

    public static synchronized String getNumber(DynamicObject rule, DynamicObject data) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "bos_coderule");
        int serial = stored.getInt("serial");
        stored.set("serial", serial + 1);
        DataStore.save(stored);
        return stored.getString("prefix") + String.format("%0" + Math.max(1, stored.getInt("length")) + "d", serial);
    }
}
