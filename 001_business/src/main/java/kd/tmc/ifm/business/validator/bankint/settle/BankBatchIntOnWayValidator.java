/*
 * Answers false, so the shared batch on-way check matches only "currentint" bills.
 */
package kd.tmc.ifm.business.validator.bankint.settle;

/**
 * 银行提款批量结息在途校验
 *
 */
public class BankBatchIntOnWayValidator extends AbstractBankBatchIntOnWayValidator {

    @Override
    public boolean isPreInt() {
        return false;
    }
}
