// Replacement for the treasury base library: the in and out parameters shared by the handlers of a chain.
package kd.tmc.fbp.business.opservice.common.chain;

public class BusinessHandleParam {

    private Object inParam;
    private Object outParam;

    public BusinessHandleParam(Object inParam, Object outParam) {
        this.inParam = inParam;
        this.outParam = outParam;
    }

    public Object getInParam() {
        return inParam;
    }

    public void setInParam(Object inParam) {
        this.inParam = inParam;
    }

    public Object getOutParam() {
        return outParam;
    }

    public void setOutParam(Object outParam) {
        this.outParam = outParam;
    }
}
