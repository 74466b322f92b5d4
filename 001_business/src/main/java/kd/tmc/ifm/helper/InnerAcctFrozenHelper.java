package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;

/**
 * Amounts frozen on inner accounts by audited freeze / thaw bills (ifm_accountfrozen).
 */
public class InnerAcctFrozenHelper {

    /**
     * The amount frozen, as of the end of bizDate, on the inner account that the bank account stands for:
     * audited amount freezes less audited amount thaws applied up to that day. Never null; 0 when the
     * bank account has no inner account or nothing is frozen.
     */
    public static BigDecimal getTotalFrozenAmountByAcctBankId(Long accountBankId, Date bizDate) {
        DynamicObject bankAcct = QueryServiceHelper.queryOne("bd_accountbanks", "inneracct",
                new QFilter("id", "=", accountBankId).toArray());
        if (bankAcct == null || bankAcct.getLong("inneracct") == 0L) {
            return BigDecimal.ZERO;
        }
        QFilter filter = new QFilter("account", "=", bankAcct.getLong("inneracct"))
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        Date dayEnd = bizDate == null ? null : DateUtils.getLastDay(DateUtils.getDataFormat(bizDate, true), -1);
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject bill : QueryServiceHelper.query("ifm_accountfrozen", "frozentype,frozenamount,applydate",
                filter.toArray())) {
            Date applyDate = bill.getDate("applydate");
            if (dayEnd != null && applyDate != null && !applyDate.before(dayEnd)) {
                continue;
            }
            String frozenType = bill.getString("frozentype");
            if (InnerAccountFrozenTypeEnum.AMOUNT_FROZEN.getValue().equals(frozenType)) {
                total = total.add(bill.getBigDecimal("frozenamount"));
            } else if (InnerAccountFrozenTypeEnum.AMOUNT_THAW.getValue().equals(frozenType)) {
                total = total.subtract(bill.getBigDecimal("frozenamount"));
            }
        }
        return total.signum() > 0 ? total : BigDecimal.ZERO;
    }
}
