// Replacement for the treasury base library: the base of the treasury validators; Error-level messages block their bill.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private ValidateContext validateContext = new ValidateContext(OperateOption.create());
    private final ValidateResult validateResult = new ValidateResult();
    private final Set<ExtendedDataEntity> blocked = Collections.newSetFromMap(new IdentityHashMap<>());

    /** For the host: the operation's context and bills, given before {@link #validate(ExtendedDataEntity[])}. */
    public void initialize(ValidateContext context, ExtendedDataEntity[] dataEntities) {
        this.validateContext = context;
        this.dataEntities = dataEntities;
    }

    /** The fields the validator reads: a new list each call, starting with "id" and "billno". */
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("billno");
        return selector;
    }

    /** The fields the validator reads (the stand-in host loads whole records). */
    public Set<String> preparePropertys() {
        return new HashSet<>(getSelector());
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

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
