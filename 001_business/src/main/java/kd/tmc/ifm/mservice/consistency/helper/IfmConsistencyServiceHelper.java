package kd.tmc.ifm.mservice.consistency.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Pushes of bills to the receipt / payment side, run asynchronously by the named service of this module.
 */
public class IfmConsistencyServiceHelper {

    /**
     * Calls the service named serviceName of this module (method "push") with the bill ids, asynchronously under
     * the business key. Nothing is done for no ids.
     *
     * @param bizKey      the business key of the push (e.g. repayment_autoPushPay)
     * @param serviceName the service doing the push (e.g. rePaymenBillPushPayService)
     * @param billIds     the ids of the bills to push
     */
    public static void asyncPush(String bizKey, String serviceName, List<Object> billIds) {
        if (EmptyUtil.isEmpty(billIds)) {
            return;
        }
        List<Object> ids = new ArrayList<>(billIds);
        ThreadPools.executeOnceIncludeRequestContext(bizKey,
                () -> DispatchServiceHelper.invokeBizService("tmc", "ifm", serviceName, "push", new Object[]{ids}));
    }
}
