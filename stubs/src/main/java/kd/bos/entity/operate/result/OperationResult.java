// Stand-in for the host platform: the outcome of one operation (success, ids done, messages).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private String message;

    /** False after an exception or when any Error-level message was given (validation or added). */
    public boolean isSuccess() {
        return success && validateResult.isSuccess()
                && allErrorInfo.stream().noneMatch(i -> i.getLevel() == ErrorLevel.Error);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** Ids of the bills the operation carried out, in order. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    /** The other messages first, then the validators' messages. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
        all.addAll(validateResult.getAllErrorInfo());
        return all;
    }

    /** The message set, else every message joined with "; ", else null. */
    public String getMessage() {
        if (message != null) {
            return message;
        }
        List<IOperateInfo> all = getAllErrorOrValidateInfo();
        return all.isEmpty() ? null
                : all.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("; "));
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "OperationResult[success=" + isSuccess() + ", ids=" + successPkIds + ", messages="
                + getAllErrorOrValidateInfo() + "]";
    }
}
