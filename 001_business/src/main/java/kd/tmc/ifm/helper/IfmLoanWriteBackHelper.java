package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * Writes repayments back to the loan (drawdown) bills they repay.
 */
public class IfmLoanWriteBackHelper {

    /**
     * Recomputes, for every loan bill in the repayment's loans entry, the repaid amount (repayamount) as the
     * sum of e_repayamount over all audited repayments of that loan, and the unrepaid amount
     * (notrepayamount = drawamount - repayamount). Being a recomputation, the same call serves the audit
     * (the bill already audited) and the unaudit (the bill no longer audited).
     */
    public static void writeBack(DynamicObject repayBill) {
        Set<Long> loanIds = new LinkedHashSet<>();
        for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
            long loanId = entry.getLong("e_loanbill");
            if (loanId != 0L) {
                loanIds.add(loanId);
            }
        }
        for (Long loanId : loanIds) {
            DynamicObject loanBill = BusinessDataServiceHelper.loadSingle(loanId, "ifm_loanbill");
            if (loanBill == null) {
                continue;
            }
            BigDecimal repaid = getRepaidAmount(loanId);
            loanBill.set("repayamount", repaid);
            loanBill.set("notrepayamount", loanBill.getBigDecimal("drawamount").subtract(repaid));
            SaveServiceHelper.update(loanBill);
        }
    }

    private static BigDecimal getRepaidAmount(Long loanId) {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("loans.e_loanbill", "=", loanId);
        BigDecimal repaid = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("ifm_repaymentbill", "loans.e_loanbill,loans.e_repayamount",
                filter.toArray())) {
            if (row.getLong("loans.e_loanbill") == loanId) {
                repaid = repaid.add(row.getBigDecimal("loans.e_repayamount"));
            }
        }
        return repaid;
    }
}
