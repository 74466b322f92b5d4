package kd.tmc.ifm.mservice.balance;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.InnerAccountBalanceHelper;

/**
 * Opening balances from the transaction details (ifm_transdetail) of the bank account.
 */
public class InnerAcctBalanceService implements IInnerAcctBalance {

    @Override
    public BigDecimal queryBalance(Long accountId, Long currencyId, Date bizDate) {
        QFilter filter = new QFilter("accountbank", "=", accountId);
        if (EmptyUtil.isNoEmpty(currencyId)) {
            filter.and("currency", "=", currencyId);
        }
        if (bizDate != null) {
            // Details of bizDate itself belong to that day's movement, not to the carried balance.
            filter.and("bizdate", "<", DateUtils.getDataFormat(bizDate, true));
        }
        return InnerAccountBalanceHelper.sumBalance(filter);
    }
}
