// Replacement for the treasury base library: a business exception built from an error code and its arguments.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TmcBizException extends KDBizException {

    public TmcBizException(ErrorCode errorCode, Object[] args) {
        super(errorCode, args);
    }
}
