/*
 * Exercises save and revoke of receipt transaction bills. Save marks a bill paid, generates a
 * 32-character bank check flag when it is blank, and books transaction details, a bank journal, a
 * match to the receipt bill with the same flag, and voucher whitelist rows. Revoke removes all of
 * these and resets the match, but it is refused once the journal is reconciled. has() is the
 * shared message assertion that the other tests import.
 */
package kd.tmc.ifm.business.receipt;

import static kd.tmc.ifm.Seed.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.tmc.ifm.Seed;

/** Receipt transaction bill save and revoke. */
public class RecTransBillTest {

    private DynamicObject org, cur, acct;

    @Before
    public void setUp() {
        Seed.reset();
        org = rec("bos_org", "name", "Centre");
        cur = rec("bd_currency", "name", "CNY");
        acct = rec("bd_accountbanks", "name", "A1", "inneracct", rec("ifm_inneracct", "number", "IA1"));
    }

    private DynamicObject bill(String no, String type, String flag) {
        // Stored at once through rec(); an empty flag lets save generate one, while "F2" equals
        // the receipt bill's flag so it can be matched.
        return rec("ifm_rectransbill", "billno", no, "transtype", type, "bankcheckflag", flag, "scorg", org,
                "currency", cur, "accountbank", acct, "actrecamt", new BigDecimal("100"));
    }

    static void has(OperationResult r, String text) {
        // Checks for a substring of all joined messages and prints them when it fails.
        assertTrue(messages(r), messages(r).contains(text));
    }

    private static DynamicObject detailOf(DynamicObject bill) {
        return DataStore.records("ifm_transdetail").stream()
                .filter(d -> d.getLong("sourcebillid") == bill.getLong("id")).findFirst().orElse(null);
    }

    @Test
    public void saveBooksDetailsJournalAndMatchesThenRevokeUndoes() {
        DynamicObject cas = rec("cas_recbill", "billno", "CR1", "bankcheckflag", "F2", "matchflag", "0");
        DynamicObject a = bill("R1", "inner_fund_collection", ""), b = bill("R2", "inner_deduction", "F2");
        assertTrue(op("save", "ifm_rectransbill", a, b).isSuccess());
        DynamicObject sa = load("ifm_rectransbill", a.getPkValue());
        assertEquals("paid", sa.getString("paidstatus"));
        assertEquals(32, sa.getString("bankcheckflag").length());
        assertEquals(0, new BigDecimal("100").compareTo(detailOf(a).getBigDecimal("creditamount")));
        assertEquals(sa.getString("bankcheckflag"), detailOf(a).getString("bankcheckflag"));
        // Only one journal for two saved bills, and it belongs to R1; the deduction bill books
        // none.
        assertEquals(1, DataStore.records("cas_bankjournal").size());
        assertEquals("R1", DataStore.records("cas_bankjournal").get(0).getString("sourcebillno"));
        // The receipt bill flagged F2 records the id of R2's detail as its match.
        assertEquals(detailOf(b).getLong("id"), load("cas_recbill", cas.getPkValue()).getLong("matchdetailid"));
        assertEquals(2, DataStore.records("fbp_voucherwhitelist").size());

        assertTrue(op("revoke", "ifm_rectransbill", a, b).isSuccess());
        assertTrue(DataStore.records("ifm_rectransbill").isEmpty());
        assertTrue(DataStore.records("ifm_transdetail").isEmpty());
        assertTrue(DataStore.records("cas_bankjournal").isEmpty());
        // Revoke puts matchflag back to "0".
        assertEquals("0", load("cas_recbill", cas.getPkValue()).getString("matchflag"));
    }

    @Test
    public void revokeRefusedWhenJournalReconciled() {
        DynamicObject a = bill("R1", "inner_fund_collection", "");
        op("save", "ifm_rectransbill", a);
        DynamicObject journal = DataStore.records("cas_bankjournal").get(0);
        // Marking the journal reconciled is what makes revoke refuse; afterwards both the bill and
        // its detail remain.
        journal.set("ischecked", true);
        DataStore.save(journal);
        OperationResult r = op("revoke", "ifm_rectransbill", a);
        assertFalse(r.isSuccess());
        has(r, "已对账，不能取消");
        assertNotNull(load("ifm_rectransbill", a.getPkValue()));
        assertNotNull(detailOf(a));
    }
}
