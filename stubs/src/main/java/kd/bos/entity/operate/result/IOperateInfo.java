// Stand-in for the host platform: one message of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    Object getPkValue();

    ErrorLevel getLevel();

    String getMessage();
}
