// Stand-in for the platform's call of a service of another application. Only the reconciliation service
// of the finance reconciliation application (fi/frm ReconciliationService.execute) is here: it answers
// from seeded frm_reconciliation rows of the book and period asked for. No row: nothing to reconcile
// (null); a row without an error code: its result; with an error code: a business error with that code,
// the row's message and its result as the first argument.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if (!"frm".equals(appId) || !"ReconciliationService".equals(serviceName) || !"execute".equals(methodName)) {
            throw new IllegalArgumentException("No service " + cloudId + "/" + appId + " " + serviceName + "." + methodName);
        }
        JSONObject param = JSON.parseObject((String) params[0]);
        DynamicObject row = QueryServiceHelper.queryOne("frm_reconciliation", "errorcode,message,result",
                new QFilter[] {new QFilter("bizbook", "=", param.getLong("bizBookId")), new QFilter("period", "=", param.getLong("periodId"))});
        if (row == null) {
            return null;
        }
        if (StringUtils.isNotBlank(row.getString("errorcode"))) {
            throw new KDBizException(new ErrorCode(row.getString("errorcode"), row.getString("message")), row.getString("result"));
        }
        return row.getString("result");
    }
}
