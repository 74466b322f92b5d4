// Replacement for the treasury base library: the error codes of the treasury applications.
package kd.tmc.fbp.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class TmcErrorCode {

    /** A free message: the first argument is the whole text. */
    public static final ErrorCode COMMON = new ErrorCode("%s");

    /** The message names the empty field through its {@code %s}. */
    public ErrorCode BILL_CANNOT_NULL() {
        return new ErrorCode(ResManager.loadKDString("%s不能为空。", "TmcErrorCode_0", "tmc-fbp-common"));
    }
}
