/*
 * Answers true, so the shared batch on-way check matches only pending "preint" batch bills.
 */
package kd.tmc.ifm.business.validator.bankint.preint;

import kd.tmc.ifm.business.validator.bankint.settle.AbstractBankBatchIntOnWayValidator;

/**
 * 银行提款批量预结息在途校验
 *
 */
public class BankBatchPreIntOnWayValidator extends AbstractBankBatchIntOnWayValidator {

    @Override
    public boolean isPreInt() {
        return true;
    }
}
