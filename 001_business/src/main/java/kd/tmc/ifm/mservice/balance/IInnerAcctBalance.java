package kd.tmc.ifm.mservice.balance;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Balance service of inner accounts, as seen through the bank account that stands for them.
 */
public interface IInnerAcctBalance {

    /**
     * The balance carried into bizDate: the closing balance of the days before it, for the account and
     * currency.
     *
     * @param accountId  the bank account (bd_accountbanks) of the inner account
     * @param currencyId the currency; empty for all currencies
     * @param bizDate    the day whose opening balance is asked for
     */
    BigDecimal queryBalance(Long accountId, Long currencyId, Date bizDate);
}
