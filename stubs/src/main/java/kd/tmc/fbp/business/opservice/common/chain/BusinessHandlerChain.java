// Replacement for the treasury base library: handlers run in the order added, each on the bills its filter accepts.
package kd.tmc.fbp.business.opservice.common.chain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessHandlerChain {

    private final List<BusinessHandler> handlers = new ArrayList<>();
    private BusinessHandleParam handleParam;

    public BusinessHandlerChain setHandleParam(BusinessHandleParam handleParam) {
        this.handleParam = handleParam;
        return this;
    }

    public BusinessHandlerChain addHandler(BusinessHandler... added) {
        handlers.addAll(Arrays.asList(added));
        return this;
    }

    /** Each handler in order: its doFilter, then its doProcess when the filter accepts the bill. */
    public void doProcess(DynamicObject bill) {
        for (BusinessHandler handler : handlers) {
            if (handler.doFilter(bill, handleParam)) {
                handler.doProcess(bill, handleParam);
            }
        }
    }
}
