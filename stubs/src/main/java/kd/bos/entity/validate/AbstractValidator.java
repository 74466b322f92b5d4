// Stand-in for the host platform: the base of an operation's validators; Error-level messages block their bill.
package kd.bos.entity.validate;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private ValidateContext validateContext = new ValidateContext(OperateOption.create());
    private final ValidateResult validateResult = new ValidateResult();
    private final Set<ExtendedDataEntity> blocked = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Called by the host before {@link #validate()}. */
    public void initialize(ValidateContext context, ExtendedDataEntity[] dataEntities) {
        this.validateContext = context;
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    /** The fields the validator reads (the stand-in loads whole records). */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public OperateOption getOption() {
        return validateContext.getOption();
    }

    /** The messages given so far, over the whole batch. */
    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** A blocking message. */
    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        Object pk = dataEntity == null ? null : dataEntity.getBillPkId();
        validateResult.addErrorInfo(new OperateErrorInfo(pk, level, message));
        if (level == ErrorLevel.Error && dataEntity != null) {
            blocked.add(dataEntity);
        }
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    /** For the host: whether an Error-level message was given for the bill. */
    public boolean isBlocked(ExtendedDataEntity dataEntity) {
        return blocked.contains(dataEntity);
    }
}
