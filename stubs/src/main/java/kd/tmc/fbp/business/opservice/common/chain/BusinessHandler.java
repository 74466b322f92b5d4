// Replacement for the treasury base library: one handler of a chain; it processes the bills its filter accepts.
package kd.tmc.fbp.business.opservice.common.chain;

import kd.bos.dataentity.entity.DynamicObject;

public interface BusinessHandler {

    boolean doFilter(DynamicObject bill, BusinessHandleParam param);

    void doProcess(DynamicObject bill, BusinessHandleParam param);
}
