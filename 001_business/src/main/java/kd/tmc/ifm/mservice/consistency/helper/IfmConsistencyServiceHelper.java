package kd.tmc.ifm.mservice.consistency.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Consistency-guarded pushes of bills to the receipt / payment side. Each push is first recorded as a task
 * (ifm_consistencytask) and then run asynchronously; the task keeps its outcome, so a failed push can be
 * found and run again.
 */
public class IfmConsistencyServiceHelper {

    public static final String STATUS_WAITING = "waiting";
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAIL = "fail";

    private static final String TASK_ENTITY = "ifm_consistencytask";

    /**
     * Records a push task for the bills and runs it asynchronously: the service named serviceName of this
     * module is called (method "push") with the bill ids. Nothing is done for no ids.
     *
     * @param bizKey      the business key of the push (e.g. repayment_autoPushPay)
     * @param serviceName the service doing the push (e.g. rePaymenBillPushPayService)
     * @param billIds     the ids of the bills to push
     */
    public static void asyncPush(String bizKey, String serviceName, List<Object> billIds) {
        if (EmptyUtil.isEmpty(billIds)) {
            return;
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY);
        task.set("bizkey", bizKey);
        task.set("servicename", serviceName);
        task.set("billids", billIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        task.set("status", STATUS_WAITING);
        task.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{task});
        Object taskId = task.getPkValue();
        ThreadPools.executeOnceIncludeRequestContext(bizKey, () -> execute(taskId));
    }

    private static void execute(Object taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY);
        List<Long> billIds = new ArrayList<>();
        for (String id : task.getString("billids").split(",")) {
            billIds.add(Long.valueOf(id.trim()));
        }
        try {
            DispatchServiceHelper.invokeBizService("tmc", "ifm", task.getString("servicename"), "push",
                    new Object[]{billIds});
            task.set("status", STATUS_SUCCESS);
        } catch (RuntimeException e) {
            task.set("status", STATUS_FAIL);
            task.set("message", e.getMessage());
        }
        task.set("executetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{task});
    }
}
