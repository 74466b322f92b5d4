// Replacement for the treasury base library: the base of the treasury operation services (hooks the host calls, no-op by default).
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

/**
 * The host calls, in order: {@link #beforeProcess}, {@link #process}, (the operation's own effect, e.g. the save),
 * {@link #beforeCommit}, {@link #afterProcess}; after an exception (the store changes undone) {@link #handlerException}.
 */
public abstract class AbstractTmcBizOppService {

    private OperateOption option = OperateOption.create();
    private OperationResult operationResult;

    /** For the host: the operation's option and result, given before the first hook. */
    public void initialize(OperateOption option, OperationResult result) {
        this.option = option;
        this.operationResult = result;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** The fields the service reads: a new list each call, starting with "id" and "billno". */
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("billno");
        return selector;
    }

    /** The operation's variables (a copy). */
    public Map<String, String> getOperationVariable() {
        return option.getVariables();
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

}
