// Replacement for the treasury base library: the base of a chain handler; accepts every bill unless overridden.
package kd.tmc.fbp.business.opservice.common.chain;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractBusinessHandler implements BusinessHandler {

    @Override
    public boolean doFilter(DynamicObject bill, BusinessHandleParam param) {
        return true;
    }
}
