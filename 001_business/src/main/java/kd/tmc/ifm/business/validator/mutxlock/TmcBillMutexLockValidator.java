/*
 * Requests a batch mutex lock "tmc_op_lock" for every bill in the operation. Each bill's primary
 * key is used as a string, together with the entity type name of the first bill, so the whole
 * batch is treated as one entity type. Each bill whose key is missing from the returned map, or
 * maps to false, gets an "operation in progress" error. The locks are released in the catch
 * branch, when the check loop throws.
 */
package kd.tmc.ifm.business.validator.mutxlock;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

public class TmcBillMutexLockValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(TmcBillMutexLockValidator.class);

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // A null or empty batch returns before any lock is requested.
        if (dataEntitys == null || dataEntitys.length == 0) {
            return;
        }
        // Keys are converted with String.valueOf to match the map's String keys, which the loop
        // looks up with getString("id").
        List<String> ids = Arrays.stream(dataEntitys).map(o -> String.valueOf(o.getDataEntity().getPkValue())).collect(Collectors.toList());
        Map<String, Boolean> lockMap = MutexServiceHelper.batchRequest(ids, dataEntitys[0].getDataEntity().getDataEntityType().getName(), "tmc_op_lock");
        try {
            for (ExtendedDataEntity dataEntity : dataEntitys) {
                DynamicObject data = dataEntity.getDataEntity();
                // A missing key is treated the same as false; both add the lock-failure message.
                if (!lockMap.containsKey(data.getString("id")) || !lockMap.get(data.getString("id"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("操作正在执行中，数据互斥锁申请失败。", "TmcBillMutexValidator_0", "tmc-ifm-business", new Object[0]));
                }
            }
        } catch (Exception ex) {
            logger.error(ex);
            // Releases the same ids under the same entity type and lock name that the request
            // used.
            MutexServiceHelper.batchRelease(ids, dataEntitys[0].getDataEntity().getDataEntityType().getName(), "tmc_op_lock");
        }
    }
}
