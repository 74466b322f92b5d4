/*
 * Tests the audit, unaudit and chargeback operations of the business deal bill across seven
 * application types. setUp seeds a settlement centre, an account and a loan with its repayment and
 * interest bills. It also seeds one source bill per type, plus a deal on each, linked to its
 * source through BFTrackerServiceHelper. Each test runs an operation through op, then reloads the
 * stored bills by id and checks several things: status write-backs, the contract, cash, journal
 * and transaction bills created or removed, the link rows, and the remote calls recorded by
 * DispatchServiceHelper. The second test removes the enabled cfm relate setting and gives the loan
 * an eassrcid, and then sees no cash push or calls.
 */
package kd.tmc.ifm.business.bizdeal;

import static kd.tmc.ifm.Seed.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.ifm.Seed;

public class BizDealCenterTest {

    private static final String DEAL = "ifm_bizdealbill";
    /**
     * Aligned by index with src, so deals[i] is built on src[i]. Index 5 is the contract change
     * and index 6 is the loan change.
     */
    private static final String[] TYPES = {"fin_apply", "extend_apply", "loan_apply", "repay_apply", "int_apply",
            "contract_change_apply", "loan_change_apply"};

    private DynamicObject org, sc, acct, loan, repay, int1;
    private DynamicObject[] src, deals;

    @Before
    public void setUp() {
        Seed.reset();
        rec("ifm_relateappset", "relateapp", "cfm", "enable", true);
        org = rec("bos_org", "name", "O1");
        sc = rec("bd_finorginfo", "name", "SC", "org", org);
        acct = rec("bd_accountbanks", "name", "U1", "bank", sc, "inneracct", rec("ifm_inneracct", "finorg", sc));
        // The loan draws 500 with the settlement centre as creditor and guarantee contract 9.
        // Audit replaces that with the deal's contract 5, and unaudit restores 9.
        loan = rec("ifm_loanbill", "billno", "L1", "isrelcash", true, "eassrcid", "", "creditortype", "settlecenter",
                "creditor", sc, "accountbank", acct, "drawamount", new BigDecimal("500"),
                "entry_gcontract", rows(row("gcontract", 9L)));
        repay = rec("ifm_repaymentbill", "billno", "R1",
                "loans", rows(row("e_loanbill", loan, "e_repayamount", BigDecimal.TEN, "e_ispayinst", true)));
        // int1 is an interest bill that is not a deal source; it refers to the loan and the
        // repayment, and the tests check that audit, unaudit and chargeback still update it.
        int1 = rec("ifm_interestbill", "billno", "I1", "sourcebillid", loan.getLong("id"), "repaymentid", repay.getLong("id"));
        // The order must match TYPES: src[2] is the loan, src[3] the repayment and src[4] a second
        // interest bill on the loan.
        src = new DynamicObject[] {rec("cfm_loan_apply", "businessstatus", "3"), rec("ifm_contractextendbill"), loan,
                repay, rec("ifm_interestbill", "billno", "I2", "sourcebillid", loan.getLong("id")),
                rec("cfm_contract_apply", "billstatus", "B"),
                rec("cfm_apply_loanbill", "modifytime", new Date())};
        deals = new DynamicObject[TYPES.length];
        for (int i = 0; i < TYPES.length; i++) {
            deals[i] = deal(TYPES[i], src[i]);
        }
    }

    private DynamicObject deal(String type, DynamicObject source) {
        // Every deal starts in status A with amount 100 and actinterest 7. Its dealopinion "no" is
        // what chargeback writes into each source's bitbackinfo.
        DynamicObject d = rec(DEAL, "billno", "BD-" + type, "applitype", type, "sourcebillid", source.getLong("id"),
                "businessstatus", "A", "creditor", sc, "org", org, "accountbank", acct, "amount", new BigDecimal("100"),
                "actinterest", new BigDecimal("7"), "iscallint", true, "dealopinion", "no",
                "entry_gcontract", rows(row("gcontract", 5L)));
        // This source-to-deal link is what linked() finds. Unaudit removes it for indices 2 to 4,
        // and chargeback removes it for every index except 5.
        BFTrackerServiceHelper.saveRelation(source.getDataEntityType().getName(), source.getLong("id"), DEAL, d.getLong("id"));
        return d;
    }

    private static DynamicObject get(DynamicObject bill) {
        // Reads the stored copy, so assertions see what the operation saved rather than the object
        // the test holds.
        return load(bill.getDataEntityType().getName(), bill.getPkValue());
    }

    private static String val(DynamicObject bill, String field) {
        return get(bill).getString(field);
    }

    private static List<DynamicObject> all(String entity) {
        return DataStore.records(entity);
    }

    private static String calls() {
        // The recorded calls are joined with commas in the order they were made; the list persists
        // until cleared.
        return DispatchServiceHelper.getUnhandledCalls().stream().map(Object::toString).collect(Collectors.joining(","));
    }

    private static boolean linked(DynamicObject a, DynamicObject b) {
        // Matches a relation row by source id and target id, so the direction of the link matters.
        return all(BFTrackerServiceHelper.RELATION).stream().anyMatch(r -> r.getLong("sbillid") == a.getLong("id")
                && r.getLong("tbillid") == b.getLong("id"));
    }

    private static void assertSuccess(int count, OperationResult res) {
        // Passes when exactly count bills succeed, and shows the operation's messages on failure.
        assertEquals(messages(res), count, res.getSuccessPkIds().size());
    }

    @Test
    public void auditAcceptsEachApplicationTypeThenPushesAndMatchesCashBills() {
        assertSuccess(7, op("audit", DEAL, deals));
        for (DynamicObject d : deals) {
            assertEquals("B", val(d, "businessstatus"));
        }
        // Auditing the financing application creates an audited loan contract. Its number goes
        // back to the deal, the deal amount of 100 becomes contractamt, and the contract carries
        // the deal's guarantee contract 5.
        DynamicObject contract = all("ifm_loancontractbill").get(0);
        assertEquals("C", contract.getString("billstatus"));
        assertEquals(contract.getString("billno"), val(deals[0], "contractbillno"));
        assertEquals(100, get(deals[0]).getBigDecimal("contractamt").intValue());
        assertEquals(5L, contract.getLong("entry_gcontract.gcontract"));
        // The loan application moves from business status 3 to 4.
        assertEquals("4", val(src[0], "businessstatus"));
        // The extension, loan, repayment and interest sources are accepted and get the deal number
        // written back.
        for (int i = 1; i < 5; i++) {
            assertEquals("accept", val(src[i], "settlestatus"));
            assertEquals("BD-" + TYPES[i], val(src[i], "bizdealno"));
        }
        DynamicObject l = get(loan);
        // The loan takes the deal's account as its repayment account, and one change history is
        // written for it.
        assertEquals(acct.getLong("id"), l.getLong("repayacctbank"));
        assertEquals(5L, l.getLong("entry_gcontract.gcontract"));
        assertEquals(1, all("fcs_changehistory").size());
        // The receipt transaction bill for the 500 drawn is paid and shares its check flag with
        // the loan; the journal and the credit transaction detail carry the same 500.
        DynamicObject rec = all("ifm_rectransbill").get(0);
        assertEquals(rec.getString("bankcheckflag"), l.getString("bankcheckflag"));
        assertEquals("paid 500", rec.getString("paidstatus") + " " + rec.getBigDecimal("actrecamt").intValue());
        assertEquals(500, all("cas_bankjournal").get(0).getBigDecimal("amount").intValue());
        assertEquals(500, all("ifm_transdetail").stream().filter(t -> t.getLong("sourcebillid") == rec.getLong("id"))
                .findFirst().get().getBigDecimal("creditamount").intValue());
        // The interest source takes the deal's actinterest of 7 as its actual interest.
        assertEquals(7, get(src[4]).getBigDecimal("actualinstamt").intValue());
        // int1 is accepted too, entered in a loan interest batch, and linked from the loan.
        assertEquals("accept", val(int1, "settlestatus"));
        assertEquals(int1.getLong("id"), all("cfm_intbill_batch_loan").get(0).getLong("entry.intbillid"));
        assertTrue(linked(loan, int1));
        assertEquals(2, all("ifm_transhandlebill").size());
        // The contract change and loan change applications are written back as done and confirmed.
        assertEquals("2", val(src[5], "bizstatus"));
        assertEquals("C", val(src[5], "billstatus"));
        assertEquals("yetconfirm", val(src[6], "confirmstatus"));
        // the cash bills made from the loan, repayment and interest bill are matched with their transaction details
        List<DynamicObject> cash = all("cas_recbill");
        cash.addAll(all("cas_paybill"));
        // There is one cash bill each for the loan, the repayment and the interest bill.
        assertEquals(3, cash.size());
        for (DynamicObject c : cash) {
            assertEquals("1", c.getString("matchflag"));
        }
        // Two calls go to the cfm services and three are push calls, one each for the loan,
        // repayment and interest bills, in this order.
        assertEquals("cfm/contractApplyService.updateContract,cfm/LoanBillApplyService.updateLoanBill,"
                + "ifm/loanBillPushRecService.push,ifm/rePaymenBillPushPayService.push,"
                + "ifm/interestBillPushPayService.push", calls());
    }

    @Test
    public void auditWithoutTheLoanAppOrCashFlowPushesNothing() {
        // Removes the cfm relate setting and gives the loan a non-empty eassrcid before auditing
        // the loan, repayment and interest deals.
        DataStore.delete("ifm_relateappset", all("ifm_relateappset").get(0).getPkValue());
        loan.set("eassrcid", "EAS1");
        DataStore.save(loan);
        assertSuccess(3, op("audit", DEAL, deals[2], deals[3], deals[4]));
        assertEquals("accept", val(loan, "settlestatus"));
        assertTrue(all("ifm_rectransbill").isEmpty());
        assertTrue(all("cas_paybill").isEmpty());
        assertEquals("", calls());
    }

    @Test
    public void auditFailsWholeWhenThePushedReceiptBillIsRefused() {
        // Without a creditor, the receipt bill pushed from the loan is refused with the empty
        // settlement-centre message.
        loan.set("creditor", null);
        DataStore.save(loan);
        OperationResult res = op("audit", DEAL, deals[1], deals[2]);
        assertFalse(res.isSuccess());
        assertTrue(messages(res).contains("结算中心组织不能为空，请检查数据。"));
        // The whole call fails, so the unrelated extension deal stays in A and its source is not
        // written back.
        assertEquals("A", val(deals[1], "businessstatus"));
        assertNull(val(src[1], "settlestatus"));
    }

    @Test
    public void unauditRollsBackEachApplicationType() {
        assertSuccess(7, op("audit", DEAL, deals));
        // Drops the calls made by audit so that calls() shows only what unaudit makes.
        DispatchServiceHelper.getUnhandledCalls().clear();
        assertSuccess(7, op("unaudit", DEAL, deals));
        for (DynamicObject d : deals) {
            assertEquals("A", val(d, "businessstatus"));
        }
        // The contract created by audit is deleted and its number is cleared from the deal.
        assertNull(val(deals[0], "contractbillno"));
        assertTrue(all("ifm_loancontractbill").isEmpty());
        // The loan application goes back to business status 2.
        assertEquals("2", val(src[0], "businessstatus"));
        for (int i = 1; i < 5; i++) {
            assertEquals("submit", val(src[i], "settlestatus"));
        }
        // int1 returns to hide, not to submit like the sources.
        assertEquals("hide", val(int1, "settlestatus"));
        // The loan's bankcheckflag is cleared to an empty string.
        assertEquals("", val(loan, "bankcheckflag"));
        assertEquals(9L, get(loan).getLong("entry_gcontract.gcontract"));
        for (String e : new String[] {"fcs_changehistory", "ifm_rectransbill", "ifm_transhandlebill", "ifm_transdetail",
                "cas_bankjournal", "cas_recbill", "cas_paybill"}) {
            assertTrue(e, all(e).isEmpty());
        }
        assertFalse(linked(loan, int1));
        // The links for the loan, repayment and interest deals are removed.
        for (int i = 2; i < 5; i++) {
            assertFalse(linked(src[i], deals[i]));
        }
        // a contract change is not rolled back
        assertEquals("C", val(src[5], "billstatus"));
        // The loan change application goes back to business status 2 and waitconfirm.
        assertEquals("2", val(src[6], "bizstatus"));
        assertEquals("waitconfirm", val(src[6], "confirmstatus"));
        assertEquals("cfm/LoanBillApplyService.writeBackLoanBill", calls());
    }

    private static void later(long loanId, Date t, String no) {
        // Seeds seven kinds of bill on the loan id, all created at t, numbered from the prefix
        // plus a suffix. The expected refusal lines follow this same order.
        rec("cfm_repaymentbill", "billno", no + "RP", "createtime", t, "loans", rows(row("e_loanbill", loanId)));
        rec("cfm_intbill_batch_loan", "billno", no + "BL", "createtime", t, "biztype", "loan",
                "entry", rows(row("loanbillid", loanId)));
        rec("cfm_interestbill", "billno", no + "IN", "createtime", t, "sourcebillid", loanId);
        rec("cfm_intbill_batch_pre", "billno", no + "BP", "createtime", t, "biztype", "preint",
                "entry", rows(row("loanbillid", loanId)));
        rec("cfm_preinterestbill", "billno", no + "PI", "createtime", t, "sourcebillid", loanId);
        rec("cfm_contractextendbill", "billno", no + "EX", "createtime", t,
                "loanbilllist", rows(row("drawbillid", loanId, "isrenewal", true)));
        rec("cfm_rateadjustbill", "billno", no + "RA", "createtime", t,
                "entry", rows(row("ldrawbill", loanId, "lisadjust", true)));
    }

    @Test
    public void loanChangeUnauditIsRefusedWhenTheDrawdownGotBillsSinceTheChange() {
        // The change time is 1,000,000 ms; bills created at exactly this time count as added since
        // the change.
        Date changed = new Date(1_000_000L);
        DynamicObject refused = deal("loan_change_apply",
                rec("cfm_apply_loanbill", "loanbill", 77L, "loanbillno", "D7", "modifytime", changed));
        later(77L, changed, "N");
        DynamicObject olderApply = rec("cfm_apply_loanbill", "loanbill", 78L, "modifytime", changed);
        DynamicObject older = deal("loan_change_apply", olderApply);
        // These bills are created at 999,999 ms, one millisecond before the change, so they do not
        // block the older deal's unaudit.
        later(78L, new Date(999_999L), "O");
        OperationResult res = op("unaudit", DEAL, refused, older);
        // Only the deal whose loan had no later bills is unaudited.
        assertEquals(List.of(older.getPkValue()), res.getSuccessPkIds());
        // There is one line per later bill, each naming drawdown D7 and the bill number built in
        // later().
        assertTrue(messages(res).startsWith("提款单D7存在变更后新增的还款/本金收回单NRP，不允许反审核。\n"
                + "提款单D7存在变更后新增的批量付息/收息单NBL，不允许反审核。\n"
                + "提款单D7存在变更后新增的付息/收息单NIN，不允许反审核。\n"
                + "提款单D7存在变更后新增的批量付息/收息预提单NBP，不允许反审核。\n"
                + "提款单D7存在变更后新增的付息/收息预提单NPI，不允许反审核。\n"
                + "提款单D7存在变更后新增的展期单NEX，不允许反审核。\n"
                + "提款单D7存在变更后新增的利率调整单NRA，不允许反审核。\n"));
        assertEquals("A", val(refused, "businessstatus"));
        // The successful loan change unaudit returns its application to business status 2.
        assertEquals("2", val(olderApply, "bizstatus"));
    }

    @Test
    public void chargeBackReturnsEachSourceBill() {
        // Chargeback moves every deal to D.
        assertSuccess(7, op("chargeback", DEAL, deals));
        for (DynamicObject d : deals) {
            assertEquals("D", val(d, "businessstatus"));
        }
        // The loan application goes to status 5; sources 1 to 4 are marked bitback and receive the
        // deal's opinion.
        assertEquals("5", val(src[0], "businessstatus"));
        for (int i = 1; i < 5; i++) {
            assertEquals("bitback", val(src[i], "settlestatus"));
            assertEquals("no", val(src[i], "bitbackinfo"));
        }
        assertEquals("bitback", val(int1, "settlestatus"));
        // The extension bill is also marked yetreturn.
        assertEquals("yetreturn", val(src[1], "confirmstatus"));
        assertEquals("3", val(src[5], "bizstatus"));
        assertEquals("A", val(src[5], "billstatus"));
        assertEquals("5", val(src[6], "bizstatus"));
        assertEquals("yetreturn", val(src[6], "confirmstatus"));
        for (int i = 0; i < 7; i++) {
            // Only the contract change at index 5 keeps its source-to-deal link.
            assertEquals(TYPES[i], i == 5, linked(src[i], deals[i]));
        }
    }
}
