// Replacement for the treasury base library: runs an operation through the host; a failure becomes a KDBizException.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The fifth argument of the five-argument forms is accepted and has no effect in this replacement. */
public final class TmcOperateServiceHelper {

    private TmcOperateServiceHelper() {
    }

    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids,
            OperateOption option) {
        return orThrow(OperationServiceHelper.executeOperate(operateKey, entityName, ids, option));
    }

    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids,
            OperateOption option, boolean flag) {
        return execOperate(operateKey, entityName, ids, option);
    }

    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        return orThrow(OperationServiceHelper.executeOperate(operateKey, entityName, dataEntities, option));
    }

    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option, boolean flag) {
        return execOperate(operateKey, entityName, dataEntities, option);
    }

    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName, Object[] ids,
            OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, ids, option);
    }

    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName,
            DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, dataEntities, option);
    }

    private static OperationResult orThrow(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(OperationServiceHelper.errorText(result));
        }
        return result;
    }
}
