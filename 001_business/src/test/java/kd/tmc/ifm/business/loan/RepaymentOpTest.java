/*
 * Tests the repayment bill operations. Audit writes repaid amounts back to loans, makes a loan
 * interest batch and pushes cash bills; push2transhandle pushes transfer bills; unaudit undoes all
 * of this; and a mutex lock is held while an operation runs. loan(), repay() and interest() save
 * linked records. A repayment has one loans entry pointing at a loan, and an interest bill points
 * at both through sourcebillid and repaymentid. After each op() the test reloads records from
 * DataStore or reads the dispatch log to check the writes.
 */
package kd.tmc.ifm.business.loan;

import static kd.tmc.ifm.Seed.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.ifm.Seed;

public class RepaymentOpTest {

    private static final String REPAY = "ifm_repaymentbill";
    private static final String LOCKED = "操作正在执行中，数据互斥锁申请失败。";

    private DynamicObject cny;
    private DynamicObject sc;

    @Before
    public void setUp() {
        Seed.reset();
        cny = rec("bd_currency", "name", "CNY");
        // A bd_finorginfo record used as the settlement centre of every repayment.
        sc = rec("bd_finorginfo", "org", rec("bos_org"));
    }

    private DynamicObject loan(String drawAmount) {
        // The repayment account lists cny in its currency entry, the same currency every repayment
        // carries.
        DynamicObject acct = rec("bd_accountbanks", "currency", rows(row("fbasedataid", cny)));
        return rec("ifm_loanbill", "billstatus", "C", "drawamount", new BigDecimal(drawAmount), "repayacctbank", acct);
    }

    private DynamicObject repay(String status, boolean relCash, DynamicObject loan, String amount, boolean payInt) {
        return rec(REPAY, "billstatus", status, "isrelcash", relCash, "datasource", "ifm", "settlecenter", sc, "currency", cny,
                "loans", rows(row("e_loanbill", loan, "e_repayamount", new BigDecimal(amount), "e_ispayinst", payInt)));
    }

    private static DynamicObject interest(DynamicObject loan, DynamicObject repay) {
        // Status accept and bankcheckflag F1 are the values that unaudit is checked to reset, to
        // submit and to an empty flag.
        return rec("ifm_interestbill", "sourcebillid", loan.getLong("id"), "repaymentid", repay.getLong("id"),
                "actualinstamt", BigDecimal.TEN, "settlestatus", "accept", "bankcheckflag", "F1");
    }

    private static void assertLoan(DynamicObject loan, int repaid, int notRepaid) {
        DynamicObject l = load("ifm_loanbill", loan.getPkValue());
        // Compares integer parts, so 300.00 and 300 both match 300.
        assertEquals(repaid, l.getBigDecimal("repayamount").intValue());
        assertEquals(notRepaid, l.getBigDecimal("notrepayamount").intValue());
    }

    @Test
    public void auditWritesBackLoansMakesBatchInterestAndPushesCashBills() {
        DynamicObject l1 = loan("1000");
        DynamicObject l2 = loan("500");
        DynamicObject r1 = repay("B", true, l1, "300", true);
        DynamicObject r2 = repay("B", false, l2, "100", false);
        DynamicObject i1 = interest(l1, r1);
        OperationResult res = op("audit", REPAY, r1, r2);
        assertEquals(messages(res), 2, res.getSuccessPkIds().size());
        assertEquals("C", load(REPAY, r2.getPkValue()).getString("billstatus"));
        // repayamount is the audited repayment and notrepayamount is the draw amount minus it:
        // 1000 − 300 = 700 and 500 − 100 = 400.
        assertLoan(l1, 300, 700);
        assertLoan(l2, 100, 400);
        List<DynamicObject> batches = DataStore.records("cfm_intbill_batch_loan");
        assertEquals(1, batches.size());
        assertEquals(i1.getLong("id"), batches.get(0).getDynamicObjectCollection("entry").get(0).getLong("intbillid"));
        // only the cash-related bill is pushed to the payment side: an inner transfer of its repaid principal
        DynamicObject t = DataStore.records("ifm_transhandlebill").get(0);
        assertEquals(1, DataStore.records("ifm_transhandlebill").size());
        // Joined into one string so that a single assertion shows all four fields: source r1,
        // inner_transfer, waiting and the 300 principal.
        assertEquals(r1.getLong("id") + " inner_transfer waiting 300", t.getLong("sourcebillid") + " " + t.getString("transtype")
                + " " + t.getString("paidstatus") + " " + t.getBigDecimal("actpayamt").intValue());
        // No handler is registered for rePaymenBillPushPayService, so the call stays among the
        // unhandled calls, where the test reads its service name.
        assertEquals("rePaymenBillPushPayService", DispatchServiceHelper.getUnhandledCalls().get(0).getServiceName());
    }

    @Test
    public void pushToTransferBillsRefusesBillsWithoutCashFlowOrAlreadyPushed() {
        DynamicObject r1 = repay("C", true, loan("1000"), "300", false);
        // The first push succeeds, so r1 already has a downstream transfer bill when it is pushed
        // again below.
        assertTrue(op("push2transhandle", REPAY, r1).isSuccess());
        DynamicObject bad = repay("C", false, loan("500"), "100", false);
        // bad breaks three rules at once: no cash flow, isinit and an eassrcid. The test expects
        // one message for each.
        bad.set("isinit", true);
        bad.set("eassrcid", "E1");
        DataStore.save(bad);
        OperationResult res = op("push2transhandle", REPAY, r1, bad);
        assertTrue(res.getSuccessPkIds().isEmpty());
        for (String m : new String[] {"单据不产生现金流，不允许生成付款交易处理单。", "初始化单据不允许生成付款交易处理单。",
                "EAS升级过来的数据不能生成付款交易处理单。",
                "已存在下游付款交易处理单据:" + DataStore.records("ifm_transhandlebill").get(0).getString("billno") + "。"}) {
            // Checked with contains on the joined messages, so their order and any extra messages
            // do not matter.
            assertTrue(messages(res), messages(res).contains(m));
        }
        assertEquals(1, DataStore.records("ifm_transhandlebill").size());
    }

    @Test
    public void unauditUndoesSettlementRecordsAndRecomputesLoans() {
        DynamicObject l1 = loan("1000");
        DynamicObject r1 = repay("B", true, l1, "300", true);
        DynamicObject r2 = repay("C", false, l1, "200", false);
        // A third audited repayment of 50 that is not unaudited, kept to show how loan amounts are
        // recomputed.
        repay("C", false, l1, "50", false);
        DynamicObject i1 = interest(l1, r1);
        assertTrue(op("audit", REPAY, r1).isSuccess());
        DynamicObject t1 = DataStore.records("ifm_transhandlebill").get(0);
        // A second transfer bill sourced from i1 with the same bankcheckflag F1, plus a
        // transaction detail sourced from the pushed transfer bill t1. Unaudit deletes both, and
        // the linked cas_paybill as well.
        rec("ifm_transhandlebill", "sourcebillid", i1.getLong("id"), "bankcheckflag", "F1");
        rec("ifm_transdetail", "sourcebilltype", "ifm_transhandlebill", "sourcebillid", t1.getLong("id"));
        DynamicObject pay = rec("cas_paybill", "billno", "P1");
        BFTrackerServiceHelper.saveRelation(REPAY, r1.getLong("id"), "cas_paybill", pay.getLong("id"));
        OperationResult res = op("unaudit", REPAY, r1, r2);
        assertEquals(messages(res), 2, res.getSuccessPkIds().size());
        assertEquals("A", load(REPAY, r1.getPkValue()).getString("billstatus"));
        // After r1 and r2 are unaudited, only the 50 repayment stays audited, so the loan shows 50
        // repaid and 1000 − 50 = 950 outstanding.
        assertLoan(l1, 50, 950);
        DynamicObject i = load("ifm_interestbill", i1.getPkValue());
        assertEquals("submit", i.getString("settlestatus"));
        assertEquals("", i.getString("bankcheckflag"));
        assertTrue(DataStore.records("ifm_transhandlebill").isEmpty());
        assertTrue(DataStore.records("ifm_transdetail").isEmpty());
        assertTrue(DataStore.records("cas_paybill").isEmpty());
    }

    @Test
    public void mutexRefusesASecondOperationWhileTheFirstRunsAndEndsWithIt() {
        DynamicObject l1 = loan("1000");
        DynamicObject r1 = repay("B", true, l1, "300", false);
        List<OperationResult> inner = new ArrayList<>();
        // the payment push runs while the audit holds the lock: it tries to unaudit the same bill
        DispatchServiceHelper.register("ifm", "rePaymenBillPushPayService", (m, args) -> inner.add(
                OperationServiceHelper.executeOperate("unaudit", REPAY, ((List<?>) args[0]).toArray(), null)));
        try {
            assertTrue(op("audit", REPAY, r1).isSuccess());
        } finally {
            // The finally block runs even when the audit assertion throws, so the handler is set
            // back to null in either case.
            DispatchServiceHelper.register("ifm", "rePaymenBillPushPayService", null);
        }
        assertFalse(inner.get(0).isSuccess());
        // The inner unaudit ran while the audit still held the lock, so it is refused with the
        // lock message.
        assertTrue(messages(inner.get(0)).startsWith(LOCKED));
        // Once the audit has returned, the same unaudit succeeds, which shows the lock was
        // released when the audit ended.
        assertTrue(op("unaudit", REPAY, r1).isSuccess());
        assertEquals("A", load(REPAY, r1.getPkValue()).getString("billstatus"));

        // loan bill unaudit: refused while another holder has the lock, runs once it is released
        List<String> ids = List.of(l1.getString("id"));
        // Takes the lock the loan bill unaudit asks for, keyed by the id as a string under
        // cfm_loanbill and tmc_op_lock.
        MutexServiceHelper.batchRequest(ids, "cfm_loanbill", "tmc_op_lock");
        assertTrue(messages(op("unaudit", "ifm_loanbill", l1)).startsWith(LOCKED));
        MutexServiceHelper.batchRelease(ids, "cfm_loanbill", "tmc_op_lock");
        assertTrue(op("unaudit", "ifm_loanbill", l1).isSuccess());
    }
}
