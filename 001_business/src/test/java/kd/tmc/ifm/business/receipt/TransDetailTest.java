/*
 * Covers rules on transaction details, deposit revenue, and transfer handle bills that do not need
 * TransHandleBase's fixture. These are: deleting details, pushing details to an electronic
 * receipt, pushing revenue bills, manual journal booking, and bank-enterprise and cross-border
 * checks at submit. Each test seeds bare records straight into the store and runs operations on
 * them, so only the fields named in a test are set.
 */
package kd.tmc.ifm.business.receipt;

import static kd.tmc.ifm.Seed.*;
import static kd.tmc.ifm.business.receipt.RecTransBillTest.has;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.ifm.Seed;

/** Transaction detail delete and e-receipt push check, revenue push check, manual journal booking,
 *  cross-border submit of a transfer handle bill. */
public class TransDetailTest {

    @Before
    public void setUp() {
        Seed.reset();
    }

    @Test
    public void deleteDetails() {
        // Type "0" with entries and type "1" without entries can both be deleted; type "1" with an
        // entry is refused and the record stays.
        DynamicObject a = rec("ifm_transdetail", "receredtype", "0", "recedbillentry", rows(row("x", 1)));
        DynamicObject b = rec("ifm_transdetail", "receredtype", "1");
        assertTrue(op("delete", "ifm_transdetail", a, b).isSuccess());
        assertTrue(DataStore.records("ifm_transdetail").isEmpty());
        DynamicObject c = rec("ifm_transdetail", "receredtype", "1", "recedbillentry", rows(row("x", 1)));
        // The message says the detail is already booked, so payment cannot be cancelled.
        has(op("delete", "ifm_transdetail", c), "交易明细已已入账，不允许取消付款");
        assertNotNull(load("ifm_transdetail", c.getPkValue()));
    }

    @Test
    public void pushEleReceiptRules() {
        // A receipt number of one space still passes.
        DynamicObject a = rec("ifm_transdetail", "receiptNo", " "), b = rec("ifm_transdetail", "billno", "T2");
        assertTrue(op("push", "ifm_transdetail", a, b).isSuccess());
        // Linking an electronic receipt to b makes its next push a duplicate.
        rec("ifm_elecreceipt", "transdetailid", b.getPkValue());
        // A set match flag and a filled receipt number are refused with the link-flag message;
        // with b that gives exactly three messages.
        OperationResult r = op("push", "ifm_transdetail", b, rec("ifm_transdetail", "ismatchereceipt", true),
                rec("ifm_transdetail", "receiptNo", "E1"));
        has(r, "内部交易明细已生成内部电子回单，请勿重复操作");
        has(r, "电子回单关联标记不为空，不允许生成内部电子回单");
        assertEquals(3, r.getAllErrorOrValidateInfo().size());
    }

    @Test
    public void revenuePushRule() {
        // Revenue bills with combineinst false may be pushed; true means a receipt bill was
        // already generated together with the withdrawal bill.
        DynamicObject a = rec("ifm_dptrevenue", "combineinst", false), b = rec("ifm_dptrevenue", "combineinst", false);
        assertTrue(op("push", "ifm_dptrevenue", a, b).isSuccess());
        has(op("push", "ifm_dptrevenue", rec("ifm_dptrevenue", "combineinst", true)), "收益单已经与解活单生成一笔收款单，不允许再次生成。");
    }

    @Test
    public void manualBookRules() {
        // The draft-settlement rule applies only to agent payments, so the bank-draft inner
        // transfer passes.
        DynamicObject a = rec("ifm_transhandlebill", "transtype", "inner_agent_pay"),
                b = rec("ifm_transhandlebill", "transtype", "inner_transfer", "settletype", rec("bd_settlementtype", "settlementtype", "bank_draft"));
        assertTrue(op("manualbook", "ifm_transhandlebill", a, b).isSuccess());
        // Recording a link from a to a bank journal makes a count as already booked.
        BFTrackerServiceHelper.saveRelation("ifm_transhandlebill", a.getLong("id"), "cas_bankjournal", 1L);
        OperationResult r = op("manualbook", "ifm_transhandlebill", a, rec("ifm_transhandlebill", "transtype", "inner_agent_pay",
                "settletype", rec("bd_settlementtype", "settlementtype", "check")));
        has(r, "该单据已登日记账。");
        has(r, "交易类型为内部代付且结算方式的类别为票据、汇票类,不登记日记账。");
    }

    @Test
    public void crossPaySubmitOfTransferBill() {
        DynamicObject org = rec("bos_org", "name", "Centre"), country = rec("bd_country", "name", "CN");
        DynamicObject bank = rec("bd_bebank", "country", country, "city", rec("bd_admindivision", "name", "SZ"));
        // Bill a uses the bank-enterprise channel ("bei"); b has another channel and a bank
        // without country or city, and still passes.
        DynamicObject a = rec("ifm_transhandlebill", "scorg", org, "paymentchannel", "bei", "reccity", "x", "recprovince", "y",
                "payeebank", bank), b = rec("ifm_transhandlebill", "scorg", org, "payeebank", rec("bd_bebank", "name", "B2"));
        assertTrue(op("submit", "ifm_transhandlebill", a, b).isSuccess());
        DynamicObject sa = load("ifm_transhandlebill", a.getPkValue());
        // Submit replaces the given province "y" with the city name of the payee bank's division
        // and sets the country from the bank.
        assertEquals("SZ", sa.getString("recprovince"));
        assertEquals("CN", sa.getDynamicObject("reccountry").getString("name"));
        // A "bei" bill without city and province gets both messages; a cross-border bill without
        // the product licence is refused.
        OperationResult r = op("submit", "ifm_transhandlebill", rec("ifm_transhandlebill", "scorg", org, "paymentchannel", "bei"),
                rec("ifm_transhandlebill", "scorg", org, "iscrosspay", true));
        has(r, "请填写“城市（银企）”");
        has(r, "请填写“省份（银企）”");
        has(r, "你没有跨境银企支付的产品许可，请联系管理员！");
    }
}
