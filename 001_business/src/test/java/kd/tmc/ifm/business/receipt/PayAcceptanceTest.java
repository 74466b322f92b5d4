/*
 * Exercises the acceptance bill operations against the in-memory DataStore. Save and submit fill
 * the fee from a fee standard, and save and audit report their validation messages. Audit pushes
 * transaction handle bills and writes status back to the source pay bill, unaudit deletes those
 * bills, back writes the refusal reason back, and fill-agent enforces its rules. setUp rebuilds
 * shared master data and one source pay bill before every test. bill() layers per-test overrides
 * on those defaults, and results are always read from reloaded records rather than the in-memory
 * objects passed to the operations.
 */
package kd.tmc.ifm.business.receipt;

import static kd.tmc.ifm.Seed.*;
import static kd.tmc.ifm.business.receipt.RecTransBillTest.has;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.tmc.ifm.Seed;

/** Acceptance bill: save, submit, audit with the push, unaudit, back, fill agent. */
public class PayAcceptanceTest {

    /**
     * Shared fixtures, rebuilt before each test. cas is the source pay bill that every bill()
     * points at; its amount, currency, payee name, account name and account number equal bill()'s
     * defaults, so the consistency checks pass unless a test overrides one of them.
     */
    private DynamicObject org, cur, acct, acct2, cas;

    @Before
    public void setUp() {
        // Clearing the store first keeps counts such as records(...).size() and isEmpty()
        // independent of earlier tests.
        Seed.reset();
        org = rec("bos_org", "name", "Centre");
        cur = rec("bd_currency", "name", "CNY");
        // account() reads cur, so the currency has to exist before the accounts are created.
        acct = account("001");
        acct2 = account("002");
        cas = rec("cas_paybill", "billno", "CP1", "actpayamt", new BigDecimal("100"), "currency", cur,
                "payeename", "Bob", "recaccbankname", "Bob", "payeebanknum", "62");
    }

    private DynamicObject account(String number) {
        // The same number labels both the bank account and its inner account; the currency field
        // is a multi-row base data list holding cur.
        return rec("bd_accountbanks", "number", number, "inneracct", rec("ifm_inneracct", "number", number),
                "currency", rows(row("fbasedataid", cur)), "acctstatus", "normal", "bank", rec("bd_finorginfo"));
    }

    private DynamicObject bill(String no, String type, Object... kv) {
        // payeeacctbank gets the primary key while payeracctbank and agentpayeraccount get the
        // objects themselves.
        DynamicObject b = obj("ifm_payacceptancebill", "billno", no, "transtype", type, "scorg", org, "currency", cur,
                "payeracctbank", acct, "payeeacctbank", acct2.getPkValue(), "agentpayeraccount", acct,
                "actpayamt", new BigDecimal("100"), "sourcebilltype", "cas_paybill", "sourcebillid", cas.getPkValue(),
                "payeename", "Bob", "recaccbankname", "Bob", "payeebanknum", "62", "billstatus", "B",
                "bizstatus", "accepting");
        // kv holds field/value pairs applied after the defaults, so an override wins; for example
        // "billstatus", "A" replaces "B", and passing null clears a field.
        for (int i = 0; i < kv.length; i += 2) {
            b.set((String) kv[i], kv[i + 1]);
        }
        // The bill is stored here so that operations run by id can see it.
        return DataStore.save(b);
    }

    private static List<DynamicObject> transOf(DynamicObject bill) {
        // Finds the transaction handle bills whose sourcebillid equals this bill's id, in the
        // store's record order.
        return DataStore.records("ifm_transhandlebill").stream()
                .filter(t -> t.getLong("sourcebillid") == bill.getLong("id")).collect(Collectors.toList());
    }

    /**
     * The fee comes from the standard tied to the payer account: 5 at save; after the standard is
     * changed to 7, submit yields 7 on the second bill, which shows the fee is re-read at submit.
     * Bill a carries a settlement type with linkage payment enabled, so the linkage rule does not
     * trip.
     */
    @Test
    public void saveAndSubmitSetFee() {
        DynamicObject std = rec("ifm_feestandard", "account", acct, "fee", new BigDecimal("5"), "feecurrency", cur);
        DynamicObject settle = rec("bd_settlementtype", "is_linkage_payment", true);
        DynamicObject a = bill("P1", "linkage_pay", "settletype", settle, "bankaccount", acct2);
        DynamicObject b = bill("P2", "inner_agent_pay", "paymentchannel", "bei");
        assertTrue(op("save", "ifm_payacceptancebill", a, b).isSuccess());
        DynamicObject sa = load("ifm_payacceptancebill", a.getPkValue());
        // compareTo ignores scale, so 5 and 5.00 both pass where equals would not.
        assertEquals(0, new BigDecimal("5").compareTo(sa.getBigDecimal("fee")));
        assertEquals(acct.getLong("id"), sa.getLong("feeactbank"));
        std.set("fee", new BigDecimal("7"));
        DataStore.save(std);
        assertTrue(op("submit", "ifm_payacceptancebill", a, b).isSuccess());
        DynamicObject sb = load("ifm_payacceptancebill", b.getPkValue());
        assertEquals(0, new BigDecimal("7").compareTo(sb.getBigDecimal("fee")));
        assertEquals("B", sb.getString("billstatus"));
    }

    @Test
    public void saveMistakes() {
        DynamicObject a = bill("P1", "linkage_pay", "agentpayeraccount", null, "sourcebilltype", null);
        DynamicObject b = bill("P2", "inner_agent_pay", "actpayamt", BigDecimal.ONE, "currency", rec("bd_currency"),
                "recaccbankname", "Al", "payeebanknum", "63");
        DynamicObject c = bill("P3", "inner_agent_pay", "paymentchannel", "bei", "payeename", "Al");
        // Bill b differs from the pay bill in amount (1 against 100), currency, account name and
        // account number, bill c differs in payee name, and bill a lacks the linkage settlement,
        // the agent account and the source type.
        OperationResult r = op("save", "ifm_payacceptancebill", a, b, c);
        // Messages: linkage payment not enabled on the settlement type, centre bank account
        // required, member bank account required, then mismatch of amount, currency, payee name,
        // payee account and payee account name against the pay bill.
        for (String m : new String[]{"结算方式未启用联动支付", "结算中心银行账号必填", "成员单位银行账号必填", "付款金额和付款处理单的付款金额不一致",
                "付款币种和付款处理单的币种不一致", "收款人名称和付款处理单的收款人名称不一致", "收款账号和付款处理单的收款账号不一致",
                "收款人户名和付款处理单的收款人户名不一致"}) {
            has(r, m);
        }
        // Eight messages for the eight listed texts, so no rule fires twice and no extra rule
        // fires.
        assertEquals(8, r.getAllErrorOrValidateInfo().size());
    }

    /**
     * An inner transfer is paid during audit (bill C and paid, its transfer bill paid and C). An
     * inner agent payment is only accepted, and its transfer bill waits for payment.
     */
    @Test
    public void auditPushesCommitsInnerTransfersAndWritesBack() {
        DynamicObject a = bill("P1", "inner_transfer"), b = bill("P2", "inner_agent_pay");
        assertTrue(op("audit", "ifm_payacceptancebill", a, b).isSuccess());
        DynamicObject sa = load("ifm_payacceptancebill", a.getPkValue());
        assertEquals("C", sa.getString("billstatus"));
        assertEquals("paid", sa.getString("bizstatus"));
        assertEquals("accepted", load("ifm_payacceptancebill", b.getPkValue()).getString("bizstatus"));
        DynamicObject ta = transOf(a).get(0), tb = transOf(b).get(0);
        assertEquals("paid", ta.getString("paidstatus"));
        assertEquals("C", ta.getString("billstatus"));
        assertEquals("waiting", tb.getString("paidstatus"));
        assertEquals(2, DataStore.records("ifm_transdetail").size());
        // The pay bill receives the bank check flag of the inner transfer's handle bill together
        // with the paid status.
        assertEquals(ta.getString("bankcheckflag"), load("cas_paybill", cas.getPkValue()).getString("bankcheckflag"));
        assertEquals("paid", load("cas_paybill", cas.getPkValue()).getString("bankpaystatus"));
        // the agent-pay transfer bill waits for payment: submitted and audited, it can be confirmed
        assertTrue(op("submit", "ifm_transhandlebill", tb).isSuccess() && op("audit", "ifm_transhandlebill", tb).isSuccess());
        // Reloaded because the in-memory tb predates the submit and audit.
        OperationResult confirmed = op("confirmpay", "ifm_transhandlebill", load("ifm_transhandlebill", tb.getPkValue()));
        assertTrue(messages(confirmed), confirmed.isSuccess());
        assertEquals("paid", load("ifm_transhandlebill", tb.getPkValue()).getString("paidstatus"));

        // A second push while the first handle bill is live is refused with the message that a
        // payment transaction bill was already generated.
        has(op("pushandsave", "ifm_payacceptancebill", b), "内部结算受理单已生成付款交易处理单。");
        // Saving this earlier in-memory copy replaces the stored record, including the paid status
        // set by confirmpay, with paidstatus refused; the push then creates a second handle bill.
        tb.set("paidstatus", "refused");
        DataStore.save(tb);
        assertTrue(op("pushandsave", "ifm_payacceptancebill", b).isSuccess());
        assertEquals(2, transOf(b).size());
    }

    /**
     * The first batch fails validation: no agent account, and an agent account whose status is
     * closing, which the message reports as closed.
     */
    @Test
    public void auditMistakesAndFailedPush() {
        DynamicObject closed = account("009");
        closed.set("acctstatus", "closing");
        DataStore.save(closed);
        OperationResult r = op("audit", "ifm_payacceptancebill", bill("P1", "inner_agent_pay", "agentpayeraccount", null),
                bill("P2", "inner_agent_pay", "agentpayeraccount", closed));
        has(r, "代付账户不能为空。");
        has(r, "账户009当前状态为已销户，暂无法进行业务处理。");

        DynamicObject a = bill("P3", "inner_agent_pay", "bizstatus", null);
        // USD differs from the pay bill's currency.
        DynamicObject b = bill("P4", "inner_agent_pay", "currency", rec("bd_currency", "name", "USD"));
        r = op("audit", "ifm_payacceptancebill", a, b);
        assertFalse(r.isSuccess());
        has(r, "生成内部金融交易单失败，错误信息：");
        has(r, "P4生成内部金融交易单失败");
        // After the failed push no handle bill remains for either bill, and the bill without
        // bizstatus stays unaudited (B) with its bizstatus back at accepting.
        assertTrue(DataStore.records("ifm_transhandlebill").isEmpty());
        DynamicObject sa = load("ifm_payacceptancebill", a.getPkValue());
        assertEquals("B", sa.getString("billstatus"));
        assertEquals("accepting", sa.getString("bizstatus"));
    }

    @Test
    public void unauditDeletesTransBills() {
        DynamicObject a = bill("P1", "inner_agent_pay"), b = bill("P2", "inner_agent_pay");
        op("audit", "ifm_payacceptancebill", a, b);
        // Unaudit removes every handle bill made by audit and returns the bill to A and accepting.
        assertTrue(op("unaudit", "ifm_payacceptancebill", a, b).isSuccess());
        assertTrue(DataStore.records("ifm_transhandlebill").isEmpty());
        DynamicObject sb = load("ifm_payacceptancebill", b.getPkValue());
        assertEquals("A", sb.getString("billstatus"));
        assertEquals("accepting", sb.getString("bizstatus"));
    }

    @Test
    public void backRefusesSavedBillsOnly() {
        // A second source pay bill that is audited (B) and committed ("1"), to show what back does
        // to such a source.
        DynamicObject cas2 = rec("cas_paybill", "billno", "CP2", "billstatus", "B", "iscommitbe", "1");
        DynamicObject a = bill("P1", "inner_agent_pay", "billstatus", "A", "reason", "no funds"),
                b = bill("P2", "inner_agent_pay", "billstatus", "A", "reason", "closed", "sourcebillid", cas2.getPkValue());
        assertTrue(op("back", "ifm_payacceptancebill", a, b).isSuccess());
        assertEquals("refused", load("ifm_payacceptancebill", b.getPkValue()).getString("bizstatus"));
        assertEquals("no funds", load("cas_paybill", cas.getPkValue()).getString("bankreturnmsg"));
        DynamicObject back2 = load("cas_paybill", cas2.getPkValue());
        // On the committed source, back stores the reason, sets billstatus C and clears iscommitbe
        // to "0"; the three values are checked in one joined string.
        assertEquals("closed|C|0", back2.getString("bankreturnmsg") + "|" + back2.getString("billstatus") + "|" + back2.getString("iscommitbe"));
        // bill() defaults to B, which back refuses because the bill is not in saved state.
        has(op("back", "ifm_payacceptancebill", bill("P3", "inner_agent_pay")), "单据状态非暂存状态，不能退单。");
    }

    @Test
    public void fillAgentRules() {
        DynamicObject a = bill("P1", "inner_agent_pay", "billstatus", "A"), b = bill("P2", "inner_agent_pay", "billstatus", "A");
        // Two saved agent-pay bills with the same centre and currency pass together.
        assertTrue(op("fillagent", "ifm_payacceptancebill", a, b).isSuccess());
        // P3 has the wrong transaction type, P4 a different payer account and P5 another currency,
        // each against bill a.
        OperationResult r = op("fillagent", "ifm_payacceptancebill", a, bill("P3", "inner_transfer", "billstatus", "A"),
                bill("P4", "inner_agent_pay", "billstatus", "A", "payeracctbank", acct2),
                bill("P5", "inner_agent_pay", "billstatus", "A", "currency", rec("bd_currency", "name", "USD")));
        has(r, "单据状态为暂存、业务状态为待受理、交易类型为内部代付的的记录才可以填写代付信息。");
        has(r, "结算中心及币种相同的记录才可以填写代付信息。");
        // Exactly three messages come back for this batch.
        assertEquals(3, r.getAllErrorOrValidateInfo().size());
    }
}
