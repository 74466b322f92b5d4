// Replacement for the treasury base library: the base of the treasury operation services (lifecycle hooks, no-op by default).
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDException;

/**
 * The host calls, in order: {@link #beforeProcess}, {@link #process}, (the operation's own effect, e.g. the save),
 * {@link #beforeCommit}, {@link #afterProcess}; after an exception (the store changes undone) {@link #handlerException}.
 */
public abstract class AbstractTmcBizOppService extends AbstractOperationServicePlugIn {

    /** The fields the service reads: a new list each call, starting with "id" and "billno". */
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("billno");
        return selector;
    }

    /** The operation's variables (a copy). */
    public Map<String, String> getOperationVariable() {
        return getOption().getVariables();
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

    @Override
    public final void beforeExecuteOperationTransaction(List<ExtendedDataEntity> dataEntities) {
        beforeProcess(dataEntities);
    }

    @Override
    public final void beginOperationTransaction(DynamicObject[] dataEntities) {
        process(dataEntities);
    }

    @Override
    public final void endOperationTransaction(DynamicObject[] dataEntities) {
        beforeCommit(dataEntities);
    }

    @Override
    public final void afterExecuteOperationTransaction(DynamicObject[] dataEntities) {
        afterProcess(dataEntities);
    }

    @Override
    public final void rollbackOperation(DynamicObject[] dataEntities) {
        handlerException(dataEntities);
    }
}
