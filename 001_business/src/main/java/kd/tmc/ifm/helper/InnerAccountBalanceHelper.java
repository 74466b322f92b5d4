package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Balances of inner accounts, summed from their transaction details (ifm_transdetail):
 * money in (creditamount) less money out (debitamount).
 */
public class InnerAccountBalanceHelper {

    /**
     * The balance of the inner account at the end of the given day (all details up to and including
     * that day; with no date, all details). Never null: an account without details has 0.
     */
    public static BigDecimal getInnerAcctCurBalance(Long innerAcctId, Date date) {
        QFilter filter = new QFilter("inneracct", "=", innerAcctId);
        if (date != null) {
            filter.and("bizdate", "<", DateUtils.getDataFormat(DateUtils.getLastDay(date, -1), true));
        }
        return sumBalance(filter);
    }

    /**
     * Sum of creditamount - debitamount over the transaction details that meet the filter.
     */
    public static BigDecimal sumBalance(QFilter filter) {
        BigDecimal balance = BigDecimal.ZERO;
        for (DynamicObject detail : QueryServiceHelper.query("ifm_transdetail", "creditamount,debitamount",
                filter.toArray())) {
            balance = balance.add(detail.getBigDecimal("creditamount")).subtract(detail.getBigDecimal("debitamount"));
        }
        return balance;
    }
}
