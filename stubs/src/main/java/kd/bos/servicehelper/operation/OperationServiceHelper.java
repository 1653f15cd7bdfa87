// Stand-in for the platform: runs an operation declared in an entity's metadata on objects, from code.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityNumber, dataEntities, null);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        for (DynamicObject obj : dataEntities) {
            DataStore.operate(operationKey, obj);
        }
        return new OperationResult();
    }
}
