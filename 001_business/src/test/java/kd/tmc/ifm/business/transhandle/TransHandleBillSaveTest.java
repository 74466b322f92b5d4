/*
 * Tests the save operation of the transaction-handling bill E and the exchange-rate check on save
 * and submit. Each test builds bills through the base class helpers, runs one operation over all
 * of them, then reloads the records and checks the status fields, transaction details and journals
 * the operation wrote. The exchange-rate test adds the centre setting, account currencies, the
 * cashier init record, its rate table and the rate one at a time, so each failure message belongs
 * to the next missing piece.
 */
package kd.tmc.ifm.business.transhandle;

import static kd.tmc.ifm.Seed.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.ifm.Seed;

/** Save, and the exchange rate on save and submit. */
public class TransHandleBillSaveTest extends TransHandleBase {

    @Test
    public void saveOfAutoPayBillsPaysThemWithDetailsAndJournal() {
        DynamicObject b1 = bill();
        // b1 keeps the helper's default paid amount while b2 pays 40, so the per-bill checks below
        // compare against each bill's own actpayamt and not a shared constant.
        DynamicObject b2 = bill("actpayamt", new BigDecimal("40"));
        assertTrue(runOn("save", b1, b2).isSuccess());
        for (DynamicObject b : new DynamicObject[]{b1, b2}) {
            DynamicObject saved = load(b);
            assertEquals(PAID, saved.getString("paidstatus"));
            assertEquals("C", saved.getString("billstatus"));
            // After an automatic payment the whole paid amount stays unmatched on the pay side.
            assertEquals(0, saved.getBigDecimal("unmatchamountpay").compareTo(b.getBigDecimal("actpayamt")));
            List<DynamicObject> details = details(b);
            // Each paid bill gets exactly two details: the first on acct1, debited with the paid
            // amount, and the second on acct2, carrying the bill's bank check flag.
            assertEquals(2, details.size());
            assertEquals(acct1.getPkValue(), details.get(0).get("accountbank.id"));
            assertEquals(0, details.get(0).getBigDecimal("debitamount").compareTo(b.getBigDecimal("actpayamt")));
            assertEquals(acct2.getPkValue(), details.get(1).get("accountbank.id"));
            assertEquals(saved.getString("bankcheckflag"), details.get(1).getString("bankcheckflag"));
            assertEquals(1, journals(b).size());
        }
    }

    @Test
    public void saveBranchesBySourceAndPaymentKind() {
        DynamicObject payBill = rec("cas_paybill", "billno", "P1");
        // The cash bill has the same bank check flag F1 as the passive bill below and is still
        // unmatched ("0"). That is what lets the passive bill's detail be matched to it.
        DynamicObject cashBill = rec("cas_paybill", "billno", "P2", "bankcheckflag", "F1", "matchflag", "0");
        // The acceptance record points back to payBill through sourcebillid, so saving a bill
        // sourced from the acceptance reaches payBill.
        DynamicObject accept = rec(ACCEPTANCE, "sourcebillid", payBill.getPkValue());
        DynamicObject fromAccept = bill("sourcebilltype", ACCEPTANCE, "sourcebillid", accept.getPkValue());
        DynamicObject passive = bill("transtype", AGENT_PAY, "bankcheckflag", "F1",
                "paymentidentify", rec("bd_paymentidentify", "type", "1"));
        DynamicObject waiting = bill("transtype", AGENT_PAY);
        // All three branches run in one save, so a single batch must send each bill down its own
        // path.
        assertTrue(runOn("save", fromAccept, passive, waiting).isSuccess());
        // Acceptance source: the paying bill gets the payment result, the pay-side detail is receipt-confirmed.
        DynamicObject paid = load(payBill);
        assertEquals(PAID, paid.getString("bankpaystatus"));
        assertEquals(load(fromAccept).getString("bankcheckflag"), paid.getString("bankcheckflag"));
        assertTrue(details(fromAccept).get(0).getBoolean("isreceiptconfirmed"));
        // Passive pay: paid and booked; its pay-side detail is matched with the cash bill of the same flag.
        assertEquals(PAID, load(passive).getString("paidstatus"));
        assertEquals(1, journals(passive).size());
        DynamicObject detail = details(passive).get(0);
        assertEquals("1", detail.getString("matchflag"));
        assertEquals(detail.getLong("id"), load(cashBill).getLong("matchdetailid"));
        // Agent pay: waits for confirmation, nothing booked.
        assertEquals(WAITING, load(waiting).getString("paidstatus"));
        assertTrue(details(waiting).isEmpty());
        // A paid bill saved again is not paid twice.
        assertTrue(runOn("save", load(passive)).isSuccess());
        // Saving the paid bill again keeps its two details and one journal, so nothing is written
        // a second time.
        assertEquals(2, details(passive).size());
        assertEquals(1, journals(passive).size());
    }

    @Test
    public void saveRejectsDuplicatesAmountsAccountsAndCurrencies() {
        DynamicObject first = stored();
        DynamicObject usd = rec("bd_currency", "name", "USD");
        DynamicObject usdAcct = account(usd);
        // A second bill with the same source bill is refused while the first is live.
        assertFails(runOn("save", bill("sourcebillid", first.get("sourcebillid"))), "付款交易处理单已生成，请勿重复操作。");
        first.set("paidstatus", "refused");
        DataStore.save(first);
        // Once the first bill's paidstatus is "refused", the same source may be saved again.
        assertTrue(runOn("save", bill("sourcebillid", first.get("sourcebillid"))).isSuccess());
        // Three amount failures come from one batch: zero is reported as empty, -1 as below zero,
        // and 1.001 as breaking the two-decimal precision.
        assertFails(runOn("save", bill("actpayamt", BigDecimal.ZERO), bill("actpayamt", new BigDecimal("-1")),
                bill("actpayamt", new BigDecimal("1.001"))), "实付金额不能为空。", "实付金额不能小于0。", "金额精度2");
        assertFails(runOn("save", bill("payeracctbank", null), bill("currency", null), bill("currency", usd)),
                "付款账户不能为空", "付款币种不能为空", "付款账户币种和付款币种不一致");
        assertFails(runOn("save", bill("payeeacctbank", usdAcct.getPkValue())), "收款账户币种和付款币种不一致");
        // Only two E records exist, the first bill and the one saved after the refusal, so every
        // rejected save stored nothing.
        assertEquals(2, DataStore.records(E).size());
    }

    @Test
    public void exchangeRateIsCheckedAndPublishedOnSaveAndSubmit() {
        assertFails(runOn("save", bill("scorg", null)), "结算中心组织不能为空，请检查数据。");
        rec("ifm_settcentersetting", "settlecenter", centre, "isbasecurrencyrate", true);
        DynamicObject usd = rec("bd_currency", "name", "USD");
        for (DynamicObject acct : new DynamicObject[]{acct1, acct2}) {
            // USD is added to both accounts' currency rows so the account-currency checks pass and
            // the save reaches the rate checks.
            acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", usd);
            DataStore.save(acct);
        }
        assertFails(runOn("save", bill("currency", usd)), "结算中心组织（Org1）未结束初始化");
        DynamicObject table = rec("bd_exratetable", "name", "T");
        // The init record is finished but has no rate table, which moves the failure to the
        // empty-table message.
        DynamicObject init = rec("cas_cashierinit", "org", org, "isfinishinit", true, "standardcurrency", cny);
        assertFails(runOn("save", bill("currency", usd)), "结算中心组织（Org1）初始化汇率表为空");
        init.set("exratetable", table);
        DataStore.save(init);
        assertFails(run("submit", stored("currency", usd)), "USD兑RMB汇率为空，请前往汇率表中配置。");
        // Rate 0.14 from USD into the centre's CNY, effective from the epoch so that it covers any
        // business date of the bill.
        rec("bd_exrate", "exratetable", table, "orgcur", cny, "cur", usd, "excval", new BigDecimal("0.14"),
                "quotetype", "0", "effectdate", new Date(0));
        OperateOption option = OperateOption.create();
        DynamicObject submitted = stored("currency", usd);
        // The option is passed in directly so the values the operation publishes on it can be read
        // back afterwards.
        assertTrue(OperationServiceHelper.executeOperate("submit", E, new Object[]{submitted.getPkValue()}, option).isSuccess());
        assertEquals("B", Seed.load(E, submitted.getPkValue()).getString("billstatus"));
        // The operation publishes the rate, the quotation and the centre's base-currency-rate
        // setting as strings in the option's variables.
        assertEquals("0.14", option.getVariableValue("exrate"));
        assertEquals("1", option.getVariableValue("quotation"));
        assertEquals("true", option.getVariableValue("basecurrencyrate"));
    }
}
