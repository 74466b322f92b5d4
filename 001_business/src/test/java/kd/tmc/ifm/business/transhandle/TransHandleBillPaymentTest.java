/*
 * Tests the payment side of transfer handle bills: confirming payment, committing to the centre,
 * revoking, and cancelling payment. Successful runs are checked by reloading the bill and its
 * sources (acceptance bill, pay bill, deduction entries) plus the details and journals found by
 * source id. Failing runs put one bill per rule in a batch and use assertFails, so each rule's
 * message must show up. update() changes a single stored field on a fresh copy to set up each
 * refusal.
 */
package kd.tmc.ifm.business.transhandle;

import static kd.tmc.ifm.Seed.rec;
import static kd.tmc.ifm.Seed.row;
import static kd.tmc.ifm.Seed.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.DataStore;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/** Confirm payment, commit to the centre, revoke, cancel payment. */
public class TransHandleBillPaymentTest extends TransHandleBase {

    /**
     * A fixed business date 20,000 days after the epoch (86,400,000 ms per day as a long, avoiding
     * int overflow), so paydate can be compared exactly.
     */
    private static final Date BIZDATE = new Date(86_400_000L * 20_000);

    @Test
    public void confirmPayPaysAtBizDateWritesBackToSourcesAndBooksFundTransfers() {
        DynamicObject payBill = rec("cas_paybill", "billno", "P1");
        DynamicObject accept = rec(ACCEPTANCE, "sourcebillid", payBill.getPkValue(), "bizstatus", "accepted");
        // Two waiting deduction entries of 30 and 20; the bill below references only the first.
        DynamicObject deduction = rec("ifm_deduction", "entryentity", rows(row("payamount", new BigDecimal("30"),
                "paystatus", "wait"), row("payamount", new BigDecimal("20"), "paystatus", "wait")));
        DynamicObject draft = rec("bd_settlementtype", "settlementtype", "bank_draft");
        DynamicObject fromAccept = stored("transtype", AGENT_PAY, "billstatus", "C", "settletype", draft,
                "settletnumber", "S9", "bizdate", BIZDATE, "sourcebilltype", ACCEPTANCE, "sourcebillid", accept.getPkValue());
        DynamicObject fromDeduction = stored("billstatus", "C", "sourcebilltype", "ifm_deduction",
                "sourcebillid", deduction.getPkValue(),
                "sourcebillentryid", deduction.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        // Both bills are audited (C) and waiting, as confirmpay requires.
        assertTrue(run("confirmpay", fromAccept, fromDeduction).isSuccess());
        assertEquals(PAID, load(fromAccept).getString("paidstatus"));
        // The pay date is taken from the bill's business date.
        assertEquals(BIZDATE, load(fromAccept).getDate("paydate"));
        assertEquals(PAID, load(fromDeduction).getString("paidstatus"));
        assertEquals(2, details(fromDeduction).size());
        // A draft settlement gets no generated flag: the paying bill gets the settlement number.
        assertNull(load(fromAccept).getString("bankcheckflag"));
        // The acceptance bill becomes paid, and its source pay bill takes the paid status plus the
        // settlement number S9 as bank check flag.
        assertEquals("paid", load(accept).getString("bizstatus"));
        assertEquals(PAID, load(payBill).getString("bankpaystatus"));
        assertEquals("S9", load(payBill).getString("bankcheckflag"));
        assertTrue(details(fromAccept).get(0).getBoolean("isreceiptconfirmed"));
        // No journal for the draft-settled agent payment, while the deduction transfer books one.
        assertTrue(journals(fromAccept).isEmpty());
        DynamicObject deducted = load(deduction);
        assertEquals("paid", deducted.getDynamicObjectCollection("entryentity").get(0).getString("paystatus"));
        // realamount is 30, the first entry's amount only, not the 50 of both entries.
        assertEquals(0, deducted.getBigDecimal("realamount").compareTo(new BigDecimal("30")));
        assertEquals(1, journals(fromDeduction).size());
    }

    @Test
    public void confirmPayNeedsAnAuditedWaitingBillWithoutDetailsAndAnOpenAccount() {
        DynamicObject closed = rec("bd_accountbanks", "number", "AC9", "acctstatus", "closed");
        DynamicObject paid = stored("billstatus", "C");
        // Saving an audited bill through the operation pays it and books details, so it is no
        // longer waiting.
        assertTrue(runOn("save", paid).isSuccess());
        // A saved (A) bill, the paid bill with details that reference it, and a closed agent
        // account each fail.
        assertFails(run("confirmpay", stored(), paid, stored("billstatus", "C", "agentpayeraccount", closed)),
                "单据状态为已审核的单据才能确认付款。", "只有待付款的单据才能确认付款。",
                "交易明细" + details(paid).get(1).getString("billno")
                        + "已引用当前单据，不能确认付款。", "账户AC9当前状态为已销户，暂无法进行业务处理。");
    }

    @Test
    public void commitIfmPaysBillsAndConfirmsAcceptanceAndDeductionSources() {
        DynamicObject payBill = rec("cas_paybill", "billno", "P1");
        DynamicObject accept = rec(ACCEPTANCE, "sourcebillid", payBill.getPkValue());
        DynamicObject deduction = rec("ifm_deduction", "entryentity", rows(row("payamount", BigDecimal.TEN, "paystatus", "wait")));
        // An inner transfer from an acceptance bill and an inner deduction from a deduction entry.
        DynamicObject b1 = stored("transtype", "inner_transfer", "bizdate", BIZDATE, "sourcebilltype", ACCEPTANCE,
                "sourcebillid", accept.getPkValue());
        DynamicObject b2 = stored("transtype", "inner_deduction", "sourcebilltype", "ifm_deduction", "sourcebillid",
                deduction.getPkValue(), "sourcebillentryid", deduction.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        assertTrue(run("commitifm", b1, b2).isSuccess());
        assertEquals(PAID, load(b1).getString("paidstatus"));
        assertEquals(BIZDATE, load(b1).getDate("paydate"));
        assertEquals(2, details(b1).size());
        assertEquals("paid", load(accept).getString("bizstatus"));
        // The pay bill gets the handle bill's bank check flag, and the deduction's realamount
        // becomes the entry's 10.
        assertEquals(load(b1).getString("bankcheckflag"), load(payBill).getString("bankcheckflag"));
        assertTrue(details(b1).get(0).getBoolean("isreceiptconfirmed"));
        assertEquals(PAID, load(b2).getString("paidstatus"));
        assertEquals(0, load(deduction).getBigDecimal("realamount").compareTo(BigDecimal.TEN));
    }

    @Test
    public void revokeUndoesPaymentAndDeletesTheBills() {
        DynamicObject b1 = bill();
        // A passive agent payment (identify type "1") books one journal at save.
        DynamicObject b2 = bill("transtype", AGENT_PAY, "paymentidentify", rec("bd_paymentidentify", "type", "1"));
        assertTrue(runOn("save", b1, b2).isSuccess());
        assertEquals(1, journals(b2).size());
        // Revoke deletes the bills together with their details and journals.
        assertTrue(run("revoke", b1, b2).isSuccess());
        assertTrue(DataStore.records(E).isEmpty());
        assertTrue(DataStore.records("ifm_transdetail").isEmpty());
        assertTrue(DataStore.records("cas_bankjournal").isEmpty());
    }

    @Test
    public void revokeRefusesCommittedMatchedLockedBookedOrAcceptedBills() {
        DynamicObject[] b = new DynamicObject[8];
        for (int i = 0; i < 7; i++) {
            b[i] = bill();
        }
        // b[7] is the only bill with a journal-booking agent payment; b[0] to b[6] are plain
        // transfers that each get one refusal below.
        b[7] = bill("transtype", AGENT_PAY, "paymentidentify", rec("bd_paymentidentify", "type", "1"));
        assertTrue(runOn("save", b).isSuccess());
        // Journals reconciled for b[7] and b[3], commit flag on b[0], match on b[1], a distributed
        // transaction on b[2], a voucher link on b[4] and a downloaded detail on b[5].
        update(journals(b[7]).get(0), "ischecked", true);
        update(b[0], "iscommitbe", true);
        update(b[1], "matchflag", "1");
        TxCheckUtil.getUnfinishedTx().add(String.valueOf(b[2].getPkValue()));
        update(journals(b[3]).get(0), "ischecked", true);
        TmcBotpHelper.saveRelation(E, b[4].getLong("id"), "gl_voucher", 1L);
        update(details(b[5]).get(0), "isdownload", true);
        // An acceptance date three days ahead makes every bill's current business date too early;
        // b[6] has only this rule against it.
        rec("ifm_settcentersetting", "settlecenter", centre, "acceptdate", new Date(System.currentTimeMillis() + 86_400_000L * 3));
        assertFails(run("revoke", b), "提交银企不能直接取消付款。", "已匹配交易明细，请先取消匹配。",
                "单据在分布式事务处理中，请稍后重试", "单据" + b[3].getString("billno") + "的日记账",
                "已生成凭证，不能取消付款", "交易明细已下载对账单，不允许取消付款", "交易日期早于结算中心受理日期，不能执行该操作",
                "单据" + b[7].getString("billno") + "的日记账");
        // All eight bills remain after the refused revoke.
        assertEquals(8, DataStore.records(E).size());
    }

    @Test
    public void cancelPayPassesPaidInnerPaymentsAndChecksTheirSources() {
        // Paid inner transfers and agent payments may cancel payment.
        assertTrue(run("cancelpay", stored("paidstatus", PAID, "transtype", "inner_transfer"),
                stored("paidstatus", PAID, "transtype", AGENT_PAY)).isSuccess());
        DynamicObject draft = rec("bd_settlementtype", "settlementtype", "business_draft");
        DynamicObject toCdm = stored("paidstatus", PAID, "transtype", AGENT_PAY, "settletype", draft);
        // An audited payable bill whose source is toCdm blocks its cancel.
        rec("cdm_payablebill", "sourcebillid", toCdm.getPkValue(), "billno", "CDM1", "billstatus", "C");
        DynamicObject payBill = rec("cas_paybill", "billno", "P1");
        DynamicObject accept = rec(ACCEPTANCE, "sourcebillid", payBill.getPkValue());
        // A reconciled journal of the pay bill behind the acceptance bill blocks cancel for handle
        // bills from that acceptance bill.
        rec("cas_bankjournal", "sourcebilltype", "cas_paybill", "sourcebillid", payBill.getPkValue(), "billno", "J9",
                "sourcebillno", "P1", "ischecked", true);
        DynamicObject locked = stored("paidstatus", PAID, "transtype", AGENT_PAY, "sourcebilltype", ACCEPTANCE,
                "sourcebillid", accept.getPkValue());
        TxCheckUtil.getUnfinishedTx().add(String.valueOf(locked.getPkValue()));
        // In order: waiting, a paid fund transfer that has to be cancelled upstream, committed,
        // the payable bill, the locked bill and the reconciled source journal.
        assertFails(run("cancelpay", stored(), stored("paidstatus", PAID),
                stored("paidstatus", PAID, "transtype", AGENT_PAY, "iscommitbe", true), toCdm, locked,
                stored("paidstatus", PAID, "transtype", AGENT_PAY, "sourcebilltype", ACCEPTANCE, "sourcebillid", accept.getPkValue())),
                "只有已付款的单据才能取消付款。", "需要从上游取消付款。", "提交银企不能直接取消付款。",
                "已生成应付票据CDM1，不能取消付款。", "确认付款同步付款处理单状态的分布式事务执行失败或正在执行中，请稍后重试。",
                "单据P1的日记账J9已对账，不能取消。");
    }

    @Test
    public void cancelPayLetsLinkagePaymentsOfOutsideCompaniesWithdrawDownloadedDetails() {
        DynamicObject company = rec("bos_org", "name", "Outside");
        DynamicObject bank = rec("bd_accountbanks", "company", company);
        DynamicObject linkage = stored("transtype", "linkage_pay", "bankaccount", bank);
        DynamicObject agent = stored("transtype", AGENT_PAY, "bankaccount", bank);
        // Both bills are paid through commitifm and their first details are then marked
        // downloaded.
        assertTrue(run("commitifm", linkage, agent).isSuccess());
        for (DynamicObject b : new DynamicObject[]{linkage, agent}) {
            update(details(b).get(0), "isdownload", true);
        }
        // The mixed batch yields exactly one success id, and the linkage bill on its own then
        // passes.
        assertEquals(1, run("cancelpay", linkage, agent).getSuccessPkIds().size());
        assertTrue(run("cancelpay", linkage).isSuccess());
    }

    private static void update(DynamicObject record, String field, Object value) {
        // Changing a fresh copy writes only this field, so stale fields of the in-memory object,
        // such as a status an operation has since changed, are not saved back.
        DynamicObject copy = DataStore.load(record.getDataEntityType().getName(), record.getPkValue());
        copy.set(field, value);
        DataStore.save(copy);
    }
}
