// Replacement for the treasury base library: shared message texts.
package kd.tmc.fbp.common.resource;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.constant.Constants;

public class TmcBizResource {

    /** The message for an amount above {@link Constants#MAX_AMOUNT}, naming the amount field. */
    public String checkAmountMaxValue(String label) {
        return ResManager.loadKDString("%1$s不能大于%2$s。", "TmcBizResource_0", "tmc-fbp-common",
                label, Constants.MAX_AMOUNT.toPlainString());
    }
}
