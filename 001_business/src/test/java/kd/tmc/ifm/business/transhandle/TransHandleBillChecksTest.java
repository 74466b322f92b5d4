/*
 * Validation tests for the transfer handle bill operations submit to bank-enterprise, audit, back,
 * refund, cancel refund and status sync. Each test first shows a passing batch and then one
 * failing batch where each bill breaks one rule, checked with assertFails. ready() builds
 * agent-pay bills that carry every field the bank-enterprise submit checks.
 */
package kd.tmc.ifm.business.transhandle;

import static kd.tmc.ifm.Seed.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.DataStore;

/** Submit to bank-enterprise, audit, send back, refund, cancel refund, sync. */
public class TransHandleBillChecksTest extends TransHandleBase {

    private DynamicObject ready(DynamicObject agentAccount, Object... kv) {
        // A stored agent-pay bill on the "bei" channel with usage, payee, province, city and
        // country filled; kv overrides go on afterwards and the bill is saved again.
        DynamicObject b = stored("transtype", AGENT_PAY, "paymentchannel", "bei", "agentpayeraccount", agentAccount,
                "usage", "u", "payeename", "n", "recaccbankname", "r", "payeebanknum", "1", "recprovince", "p",
                "reccity", "c", "reccountry", rec("bd_country", "name", "CN"));
        for (int i = 0; i < kv.length; i += 2) {
            b.set((String) kv[i], kv[i + 1]);
        }
        return DataStore.save(b);
    }

    @Test
    public void payAcceptsWaitingAgentPaymentsWithBankInterfaceAndPayeeDetails() {
        // A payer account with a bank interface in normal status passes; the closed one triggers
        // the account status message.
        DynamicObject bank = rec("bd_accountbanks", "number", "AG", "issetbankinterface", true, "acctstatus", "normal");
        DynamicObject closed = rec("bd_accountbanks", "number", "AG9", "issetbankinterface", true, "acctstatus", "closed");
        assertTrue(run("pay", ready(bank), ready(bank, "transtype", "linkage_pay")).isSuccess());
        // Type inner transfer, already paid, a passive payment identify of type "1", channel "x"
        // and a promissory settlement each break one rule. Empty usage with no country gives two
        // messages, and the closed account gives one.
        assertFails(run("pay", ready(bank, "transtype", "inner_transfer"), ready(bank, "paidstatus", PAID),
                ready(bank, "paymentidentify", rec("bd_paymentidentify", "type", "1")), ready(bank, "paymentchannel", "x"),
                ready(bank, "settletype", rec("bd_settlementtype", "settlementtype", "promissory")),
                ready(bank, "usage", "", "reccountry", null), ready(closed)),
                "只有业务类型为内部代付或联动支付的单据才能提交银企。", "只有待付款的单据才能提交银企。",
                "付款标识为被动付款，不能提交银企。", "付款账户开通银行接口且支付渠道为银企互联，才能提交银企！",
                "结算方式为银行承兑汇票、商业承兑汇票、本票或支票的单据不能提交银企。", "转账附言为空，无法提交银企直连。",
                "收款方国家为空，不能提交银企",
                "账户AG9当前状态为已销户，暂无法进行业务处理。");
    }

    @Test
    public void auditNeedsAnOpenPayerAccountForAgentPay() {
        DynamicObject closed = rec("bd_accountbanks", "number", "AG9", "acctstatus", "closed");
        // An agent payment with an open agent account and a plain fund transfer both audit to C.
        DynamicObject b1 = stored("transtype", AGENT_PAY, "agentpayeraccount",
                rec("bd_accountbanks", "number", "AG", "acctstatus", "normal"));
        DynamicObject b2 = stored();
        assertTrue(run("audit", b1, b2).isSuccess());
        assertEquals("C", load(b1).getString("billstatus"));
        // An agent payment with no agent account fails on the payer-account rule; a fund transfer
        // whose agent account is closed fails on the account status rule.
        assertFails(run("audit", stored("transtype", AGENT_PAY), stored("agentpayeraccount", closed)),
                "付款账户", "账户AG9当前状态为已销户，暂无法进行业务处理。");
    }

    @Test
    public void backNeedsSavedUnmatchedBillsOutsideTransactions() {
        assertTrue(run("back", stored(), stored()).isSuccess());
        DynamicObject locked = stored();
        // Registering the id as an unfinished distributed transaction blocks back for that bill.
        TxCheckUtil.getUnfinishedTx().add(String.valueOf(locked.getPkValue()));
        // Besides the locked bill, an audited bill and a matched bill are each refused.
        assertFails(run("back", stored("billstatus", "B"), stored("matchflag", "1"), locked),
                "单据状态非暂存状态，不能退单。", "已匹配交易明细的单据不能退单", "单据在分布式事务处理中，请稍后重试");
    }

    @Test
    public void refundNeedsANewReturnStatusAReceiptBillAndAShortReason() {
        DynamicObject recBill = rec("cas_recbill", "billno", "R1");
        DynamicObject b1 = stored("paidstatus", PAID);
        DynamicObject b2 = stored("paidstatus", PAID);
        // runOn sends the changed in-memory status to refund; return-ticket and drawback with a
        // receipt bill both pass.
        b1.set("paidstatus", "returnticket");
        b1.set("recbill", recBill);
        b2.set("paidstatus", "drawback");
        b2.set("recbill", recBill);
        assertTrue(runOn("refund", b1, b2).isSuccess());
        // A bill already stored as drawback is a repeated refund.
        DynamicObject again = stored("paidstatus", "drawback", "recbill", recBill);
        DynamicObject wrong = stored("paidstatus", PAID);
        wrong.set("paidstatus", WAITING);
        // A reason of exactly 256 characters is already reported as too long, and a waiting status
        // without a receipt bill adds two more messages.
        wrong.set("acrefundreson", "x".repeat(256));
        assertFails(runOn("refund", again, wrong), "不允许重复退款退票!", "请传入正确的状态!", "请回填收款单!",
                "退款说明长度超过256。");
    }

    @Test
    public void cancelRefundNeedsAStoredReceiptBill() {
        DynamicObject recBill = rec("cas_recbill", "billno", "R1");
        // Bills with a stored receipt bill can cancel their refund; without one the cancel counts
        // as a repeat.
        assertTrue(run("cancelrefund", stored("recbill", recBill), stored("recbill", recBill)).isSuccess());
        assertFails(run("cancelrefund", stored()), "不允许重复取消退款退票!");
    }

    @Test
    public void synStatusNeedsAPaidOrCommittedBillFromAnAcceptanceBill() {
        // A committed bill and a paid bill, both from an acceptance bill, may sync.
        assertTrue(run("synstatus", stored("iscommitbe", true, "sourcebilltype", ACCEPTANCE),
                stored("paidstatus", PAID, "sourcebilltype", ACCEPTANCE)).isSuccess());
        // The default waiting, uncommitted bill from a deduction breaks both rules.
        assertFails(run("synstatus", stored("sourcebilltype", "ifm_deduction")),
                "请先确认付款或提交银企。", "源单为内部结算受理单，才允许同步付款状态。");
    }
}
