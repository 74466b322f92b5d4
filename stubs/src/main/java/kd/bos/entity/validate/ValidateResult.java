// Stand-in for the host platform: the messages one validator gave, over all bills of its batch.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    /** True while no Error-level message was given. */
    public boolean isSuccess() {
        return allErrorInfo.stream().noneMatch(i -> i.getLevel() == ErrorLevel.Error);
    }
}
