// Replacement for the treasury base library: the parameters shared by the handlers of a chain (the out parameter is read).
package kd.tmc.fbp.business.opservice.common.chain;

public class BusinessHandleParam {

    private final Object outParam;

    public BusinessHandleParam(Object inParam, Object outParam) {
        this.outParam = outParam;
    }

    public Object getOutParam() {
        return outParam;
    }
}
