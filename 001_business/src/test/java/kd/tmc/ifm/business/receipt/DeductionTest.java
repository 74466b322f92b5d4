/*
 * Covers the deduction bill's save, submit, audit and push operations. bill() saves a bill of 100
 * split into rows of 60 waiting and 40 failed, with payment identify type 1 unless overridden.
 * agentBill() adds the bank-enterprise payee data that a centre-agent submit needs. Tests pass
 * key/value pairs to overwrite fields so that bills break chosen rules, then call has() for each
 * expected message.
 */
package kd.tmc.ifm.business.receipt;

import static kd.tmc.ifm.Seed.*;
import static kd.tmc.ifm.business.receipt.RecTransBillTest.has;
import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.ifm.Seed;

/** Deduction bill: save, submit with the cross-border rules, audit, push check. */
public class DeductionTest {

    /**
     * Records created in setUp and referenced by the bills that bill() and agentBill() build.
     */
    private DynamicObject org, cur, pid0, pid1, acct, country;

    @Before
    public void setUp() {
        Seed.reset();
        org = rec("bos_org", "name", "Centre");
        cur = rec("bd_currency", "name", "CNY", "amtprecision", 2);
        // Two payment identifies, type 0 and type 1. bill() uses type 1 and centre-agent bills use
        // type 0; a centre refund with type 0 is refused at save.
        pid0 = rec("bd_paymentidentify", "type", "0");
        pid1 = rec("bd_paymentidentify", "type", "1");
        acct = rec("bd_accountbanks", "number", "001", "issetbankinterface", true);
        country = rec("bd_country", "name", "CN");
    }

    /**
     * Overrides are applied after the default fields and rows are set, so a null value in kv
     * clears a default. The bill is saved before it is returned.
     */
    private DynamicObject bill(String no, String type, Object... kv) {
        DynamicObject d = obj("ifm_deduction", "billno", no, "deductiontype", type, "scorg", org,
                "receivecurrency", cur, "receiveamount", new BigDecimal("100"), "paymentidentify", pid1,
                "entryentity", rows(row("payamount", new BigDecimal("60"), "paystatus", "wait", "transfercomment", "c"),
                        row("payamount", new BigDecimal("40"), "paystatus", "failed", "transfercomment", "c")));
        for (int i = 0; i < kv.length; i += 2) {
            d.set((String) kv[i], kv[i + 1]);
        }
        return DataStore.save(d);
    }

    /** A centre-agent bill paid over the bank-enterprise channel with every payee field its submit needs. */
    private DynamicObject agentBill(String no, Object... kv) {
        // Passes its own fields to bill() as overrides, then applies the caller's pairs, so a test
        // can still null any of them. recprovince and reccity are set to y and x, unlike the payee
        // bank's GD and SZ, so the test can see submit copy the bank's values.
        DynamicObject d = bill(no, "center_agent", "paymentidentify", pid0, "payeetype", "org", "paybankaccount", acct,
                "paybank", rec("bd_finorginfo"), "paymentchannel", "bei", "reccity", "x", "recprovince", "y",
                "recaccbankname", "n", "recbanknumber", "1", "payeebanknum", "2",
                "payeebank", rec("bd_bebank", "name", "BK", "country", country, "province",
                        rec("bd_admindivision", "name", "GD"), "city", rec("bd_admindivision", "name", "SZ"),
                        "provincetxt", "GD", "citytxt", "SZ"));
        for (int i = 0; i < kv.length; i += 2) {
            d.set((String) kv[i], kv[i + 1]);
        }
        return DataStore.save(d);
    }

    @Test
    public void saveSubmitAuditPush() {
        DynamicObject a = bill("D1", "agent_deduction"), b = agentBill("D2");
        assertTrue(op("save", "ifm_deduction", a, b).isSuccess());
        assertTrue(op("submit", "ifm_deduction", a, b).isSuccess());
        DynamicObject sb = load("ifm_deduction", b.getPkValue());
        assertEquals("B", sb.getString("billstatus"));
        // Submit replaced y and x with the payee bank's GD and SZ, and took reccountry from the
        // bank's country.
        assertEquals("GD", sb.getString("recprovince"));
        assertEquals("SZ", sb.getString("reccity"));
        assertEquals(country.getLong("id"), sb.getDynamicObject("reccountry").getLong("id"));
        assertTrue(op("audit", "ifm_deduction", a, b).isSuccess());
        assertEquals("C", load("ifm_deduction", a.getPkValue()).getString("billstatus"));
        assertTrue(op("push", "ifm_deduction", a, b).isSuccess());
    }

    @Test
    public void saveMistakes() {
        // 1E14 is 100000000000000, above the upper limit 9999999999999.99 named in the message.
        DynamicObject a = bill("D1", "agent_deduction", "receiveamount", new BigDecimal("1E14"));
        a.getDynamicObjectCollection("entryentity").get(0).set("payamount", BigDecimal.ZERO);
        // 424242 is an id with no stored transaction detail, which triggers the missing-detail
        // message.
        a.getDynamicObjectCollection("entryentity").get(1).set("transdetail", 424242L);
        // A centre refund with payment identify type 0 is refused with the message that only
        // centre-agent bills may use it.
        DynamicObject b = bill("D2", "center_refund", "paymentidentify", pid0);
        b.getDynamicObjectCollection("entryentity").get(1).set("payamount", new BigDecimal("-1"));
        OperationResult r = op("save", "ifm_deduction", DataStore.save(a), DataStore.save(b));
        for (String m : new String[]{"第1行金额不能为0。", "扣款明细引用的交易明细已不存在", "receiveamount不能大于9999999999999.99。",
                "第2行金额需大于0。", "扣款类型非结算中心代付，付款标识不支持主动付款。"}) {
            has(r, m);
        }
    }

    @Test
    public void submitMistakes() {
        // D1 has a zero total; D2 lacks payer account and bank; D3 lacks payee type and the
        // payee's real name and uses bank B2, which has no country, province or city; D4 lacks
        // city and province; D5 asks for cross-border payment.
        OperationResult r = op("submit", "ifm_deduction", bill("D1", "agent_deduction", "receiveamount", BigDecimal.ZERO),
                agentBill("D2", "paybankaccount", null, "paybank", null),
                agentBill("D3", "payeetype", null, "recaccbankname", null, "payeebank", rec("bd_bebank", "name", "B2")),
                agentBill("D4", "reccity", null, "recprovince", null), agentBill("D5", "iscrosspay", true));
        for (String m : new String[]{"收款总金额不能为0", "结算中心代付，付款账号必录。",
                "结算中心代付，付款银行必录。", "结算中心代付，收款人类型必录。", "收款人实名必录。", "收款银行[B2]的国家地区不能为空。",
                "收款银行[B2]的省份不能为空。", "收款银行[B2]的城市不能为空。", "请填写“城市（银企）”", "请填写“省份（银企）”",
                "你没有跨境银企支付的产品许可，请联系管理员！"}) {
            has(r, m);
        }
        // Eleven infos for eleven distinct texts, so each breach yields exactly one message.
        assertEquals(11, r.getAllErrorOrValidateInfo().size());
        assertTrue(r.getSuccessPkIds().isEmpty());
        // Without a payment identify the bill gets that single message, and the other centre-agent
        // checks add none.
        r = op("submit", "ifm_deduction", agentBill("D6", "paymentidentify", null));
        assertEquals(1, r.getAllErrorOrValidateInfo().size());
        has(r, "结算中心代付，付款标识必录。");
    }

    @Test
    public void auditAndPushMistakes() {
        // With both rows paid, nothing is left to pay. The realamount 100.5 is reported with two
        // decimals as 100.50, matching the currency's amtprecision of 2.
        DynamicObject a = bill("D1", "agent_deduction", "realamount", new BigDecimal("100.5"));
        a.getDynamicObjectCollection("entryentity").forEach(row -> row.set("paystatus", "paid"));
        OperationResult r = op("audit", "ifm_deduction", DataStore.save(a));
        has(r, "实际扣款金额为[100.50]，未扣款金额为0");
        has(r, "扣款明细中不存在待付款或付款失败状态的分录");

        DynamicObject b = bill("D2", "center_refund"), c = bill("D3", "center_agent");
        DynamicObject rt = rec("ifm_rectransbill", "paidstatus", "paid"), th = rec("ifm_transhandlebill", "paidstatus", "paid");
        BFTrackerServiceHelper.saveRelation("ifm_deduction", b.getLong("id"), "ifm_rectransbill", rt.getLong("id"));
        BFTrackerServiceHelper.saveRelation("ifm_deduction", c.getLong("id"), "ifm_transhandlebill", th.getLong("id"));
        r = op("push", "ifm_deduction", b, c);
        // Each push is refused while its downstream bill is paid. Once the transfer bill's
        // paidstatus is returnticket, c can be pushed again.
        has(r, "结算中心扣款已生成收款记账中心，请勿重复生成。");
        has(r, "结算中心扣款已生成付款交易处理，请勿重复生成。");
        th.set("paidstatus", "returnticket");
        DataStore.save(th);
        assertTrue(op("push", "ifm_deduction", c).isSuccess());
    }
}
