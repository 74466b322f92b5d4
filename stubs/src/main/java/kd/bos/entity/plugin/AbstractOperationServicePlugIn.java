// Stand-in for the host platform: the base of an operation's service, with the hooks the host calls in order.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Order: {@link #beforeExecuteOperationTransaction} (bills that passed validation), {@link #beginOperationTransaction},
 * the operation's own effect (save, status change, delete, push), {@link #endOperationTransaction},
 * {@link #afterExecuteOperationTransaction}. On an exception the operation's store changes are undone and
 * {@link #rollbackOperation} is called.
 */
public abstract class AbstractOperationServicePlugIn {

    private OperateOption option = OperateOption.create();
    private OperationResult operationResult;

    /** Called by the host before the first hook. */
    public void initialize(OperateOption option, OperationResult result) {
        this.option = option;
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void beforeExecuteOperationTransaction(List<ExtendedDataEntity> dataEntities) {
    }

    public void beginOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void endOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void rollbackOperation(DynamicObject[] dataEntities) {
    }
}
