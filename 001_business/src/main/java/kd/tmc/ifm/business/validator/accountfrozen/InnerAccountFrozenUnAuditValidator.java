/*
 * Blocks unaudit of account-level freeze and thaw bills based on the account's current status. A
 * freeze bill cannot be unaudited while its account is normal, and a thaw bill cannot be unaudited
 * while its account is frozen. Amount freeze and thaw bills pass without a check, and each bill
 * gets at most one error.
 */
package kd.tmc.ifm.business.validator.accountfrozen;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;

public class InnerAccountFrozenUnAuditValidator extends AbstractTmcBizOppValidator {

    private final InnerAccountFrozenSaveValidator frozenSaveValidator = new InnerAccountFrozenSaveValidator();

    private static final String TMC_IFM_BUSINESS = "tmc-ifm-business";

    private static final String SELECT_PROPERTIES = "id,acctstatus";

    /**
     * Loads account.acctstatus, which the status check reads.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("frozenenddate");
        selector.add("account");
        selector.add("account.number");
        selector.add("account.acctstatus");
        selector.add("settlecenter");
        selector.add("applydate");
        selector.add("auditdate");
        selector.add("frozentype");
        selector.add("frozenamount");
        selector.add("totalfrozenamount");
        selector.add("frozenstatus");

        return selector;
    }


    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkInnerAcctStatusForUnAudit(dataEntity);
        }
    }

    private void checkInnerAcctStatusForUnAudit(ExtendedDataEntity extendedDataEntity) {
        DynamicObject accountFrozen = extendedDataEntity.getDataEntity();
        String frozenType = accountFrozen.getString("frozentype");
        DynamicObject innerAccount = accountFrozen.getDynamicObject("account");
        String acctStatus = innerAccount.getString("acctstatus");
        // 账户冻结，账户状态为正常
        if (InnerAccountFrozenTypeEnum.isAccountFrozen(frozenType) && InnerAcctStatusEnum.isNormal(acctStatus)) {
            addErrorMessage(extendedDataEntity,ResManager.loadKDString("账户状态为正常的“内部账户”不允许反审核。",
                "InnerAccountFrozenUnAuditValidator_0", TMC_IFM_BUSINESS, new Object[0]));
            // Returning here ends the check after the first error, so the thaw test does not run.
            return;
        }
        // 账户解冻，账户状态为冻结
        if (InnerAccountFrozenTypeEnum.isAccountThaw(frozenType) && InnerAcctStatusEnum.isFrozen(acctStatus)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("账户状态为冻结的“内部账户”不允许反审核。",
                "InnerAccountFrozenUnAuditValidator_1", TMC_IFM_BUSINESS, new Object[0]));
        }
    }
}
