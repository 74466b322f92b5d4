/*
 * Tests drive the bank batch interest list through submit, audit and unaudit with Seed.op, and
 * each starts from an empty store holding two interest objects, A1 and A2, last settled on
 * 2024-03-20. The helpers batch and bill store ready-made records. A batch row covers 2024-03-21
 * to 2024-06-20 and points at a bill id, or at 0 when it has no bill. The assertions read records
 * back from the store and check status codes A, B and C, the links between rows and bills, the row
 * status and comment, and the objects' lastintdate.
 */
package kd.tmc.ifm.business.bankint;

import static kd.tmc.ifm.Seed.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.ifm.Seed;

/** The bank batch interest list (ifm_intbill_batch_bank): submit, audit, unaudit. */
public class BankBatchIntTest {

    private static final String BATCH = "ifm_intbill_batch_bank", BILL = "ifm_currentintbill_bank";
    private DynamicObject o1, o2;

    /**
     * Shared with BankIntBillTest through a static import, so both tests build dates the same way
     * from a yyyy-mm-dd text.
     */
    static Date d(String s) {
        return java.sql.Date.valueOf(s);
    }

    /**
     * Asserts that the operation failed and that its joined messages contain each text. On a
     * mismatch, the messages themselves are the assertion text.
     */
    static void fails(OperationResult r, String... texts) {
        assertFalse(r.isSuccess());
        for (String t : texts) {
            assertTrue(messages(r), messages(r).contains(t));
        }
    }

    /**
     * Resetting before each test keeps records and locks of one test out of the next. Both objects
     * were last settled the day before the batch period starts.
     */
    @Before
    public void setUp() {
        Seed.reset();
        o1 = rec("ifm_bankacctintobject", "name", "A1", "lastintdate", d("2024-03-20"));
        o2 = rec("ifm_bankacctintobject", "name", "A2", "lastintdate", d("2024-03-20"));
    }

    /** A batch with one row per object; a row is linked to the bill given after its object. */
    private DynamicObject batch(String biztype, String status, Object... objBill) {
        // objBill alternates object and bill, so the row count is half its length. An odd count
        // drops the last object: three arguments give one row.
        Object[][] rs = new Object[objBill.length / 2][];
        for (int i = 0; i < rs.length; i++) {
            // A null bill stores intbillid 0, which marks a row that nothing has been pushed for
            // yet.
            DynamicObject b = (DynamicObject) objBill[2 * i + 1];
            rs[i] = row("intobject", objBill[2 * i], "startdate", d("2024-03-21"), "enddate", d("2024-06-20"),
                    "actualinstamt", BigDecimal.TEN, "intbillid", b == null ? 0L : b.getPkValue(), "status", "success");
        }
        // billno BT is what submit copies to each pushed bill as batchno (checked in the submit
        // test).
        return rec(BATCH, "billno", "BT", "biztype", biztype, "billstatus", status, "entry", rows(rs));
    }

    private DynamicObject bill(DynamicObject obj, String status, Object... kv) {
        DynamicObject b = rec(BILL, "billstatus", status, "intobject", obj, "begindate", d("2024-03-21"),
                "interestday", d("2024-06-20"));
        for (int i = 0; i < kv.length; i += 2) {
            b.set((String) kv[i], kv[i + 1]);
        }
        // The extra pairs are applied after the first save, so the record is saved again to keep
        // overrides such as ischanged.
        return DataStore.save(b);
    }

    @Test
    public void submitPushesAndLinksOneBillPerRow() {
        // Two rows with no bills and status A: submit should push one bill for each row.
        DynamicObject b = batch("currentint", "A", o1, null, o2, null);
        OperationResult r = op("submit", BATCH, b);
        assertTrue(messages(r), r.isSuccess());
        DynamicObject s = load(BATCH, b.getPkValue());
        assertEquals("B", s.getString("billstatus"));
        for (DynamicObject row : s.getDynamicObjectCollection("entry")) {
            DynamicObject bill = load(BILL, row.get("intbillid"));
            assertEquals(row.getLong("intobject"), bill.getLong("intobject"));
            assertEquals(bill.getString("billno"), row.getString("intdetailnum"));
            assertEquals("success", row.getString("status"));
            assertEquals("A", bill.getString("billstatus"));
            assertEquals("BT", bill.getString("batchno"));
            assertEquals(d("2024-03-21"), bill.getDate("begindate"));
            assertEquals(d("2024-06-20"), bill.getDate("interestday"));
        }
        // Exactly two bills are stored, so the submit pushed nothing beyond one bill per row.
        assertEquals(2, DataStore.records(BILL).size());
    }

    /** An unaudited batch of either type on a row's object, or a lock on it, refuses the submit; nothing is pushed. */
    @Test
    public void submitRefusedOnWayOrLocked() {
        // A second, submitted (B) batch on o2 is the unfinished batch that should block a batch
        // sharing that object.
        DynamicObject p = batch("currentint", "B", o2, null);
        DynamicObject b = batch("currentint", "A", o1, null, o2, null);
        fails(op("submit", BATCH, b), "计息对象【A2】存在正在处理的批量操作");
        // Changing the blocking batch to preint still refuses, so the check does not depend on the
        // batch type.
        p.set("biztype", "preint");
        DataStore.save(p);
        fails(op("submit", BATCH, b), "计息对象【A2】存在正在处理的批量操作");
        // An audited (C) batch no longer blocks, so the third refusal can only come from the lock
        // taken next.
        p.set("billstatus", "C");
        DataStore.save(p);
        List<String> held = List.of(o2.getPkValue().toString());
        MutexServiceHelper.batchRequest(held, "ifm_intobject", "submit");
        try {
            fails(op("submit", BATCH, b), "下推银行计息对象结息处理失败:A2正在下推银行计息对象结息处理");
        } finally {
            MutexServiceHelper.batchRelease(held, "ifm_intobject", "submit");
        }
        // After three refusals the batch is still A and no bill exists, so a refused submit leaves
        // nothing behind.
        assertEquals("A", load(BATCH, b.getPkValue()).getString("billstatus"));
        assertTrue(DataStore.records(BILL).isEmpty());
    }

    @Test
    public void auditAuditsEveryRowBill() {
        // Bills in A inside a submitted batch: audit should move both to C and set o2's
        // lastintdate to the row end date, 2024-06-20.
        DynamicObject b1 = bill(o1, "A"), b2 = bill(o2, "A");
        assertTrue(op("audit", BATCH, batch("currentint", "B", o1, b1, o2, b2)).isSuccess());
        for (DynamicObject x : new DynamicObject[] {b1, b2}) {
            assertEquals("C", load(BILL, x.getPkValue()).getString("billstatus"));
        }
        assertEquals(d("2024-06-20"), load("ifm_bankacctintobject", o2.getPkValue()).getDate("lastintdate"));
    }

    @Test
    public void auditMarksTheRowWhoseBillFails() {
        // The second row has no bill (intbillid 0), so its audit fails. The operation still
        // succeeds, and only row index 1 is marked.
        DynamicObject b = batch("currentint", "B", o1, bill(o1, "A"), o2, null);
        assertTrue(op("audit", BATCH, b).isSuccess());
        DynamicObject row = load(BATCH, b.getPkValue()).getDynamicObjectCollection("entry").get(1);
        assertEquals("fail", row.getString("status"));
        assertTrue(row.getString("intcomment").startsWith("利息单审核失败："));
    }

    @Test
    public void unauditDeletesTheBillsAndClearsTheRows() {
        // One bill in C and one in B: unaudit removes both, whatever their status.
        DynamicObject b1 = bill(o1, "C"), b2 = bill(o2, "B");
        DynamicObject b = batch("currentint", "C", o1, b1, o2, b2);
        assertTrue(op("unaudit", BATCH, b).isSuccess());
        assertTrue(DataStore.records(BILL).isEmpty());
        for (DynamicObject row : load(BATCH, b.getPkValue()).getDynamicObjectCollection("entry")) {
            assertEquals(0L, row.getLong("intbillid"));
            // Concatenating the two fields checks with one assertion that intdetailnum and status
            // are both empty.
            assertEquals("", row.getString("intdetailnum") + row.getString("status"));
        }
        // o1's lastintdate goes back to 2024-03-20, the day before the deleted bill's start.
        assertEquals(d("2024-03-20"), load("ifm_bankacctintobject", o1.getPkValue()).getDate("lastintdate"));
    }

    /** The nested unaudit runs with operatebybatch, so a bill changed since its first unaudit stops the batch. */
    @Test
    public void unauditRefusedForChangedBill() {
        // ischanged is the flag a first unaudit leaves on a bill (see BankIntBillTest).
        DynamicObject b1 = bill(o1, "C", "ischanged", true);
        DynamicObject b = batch("currentint", "C", o1, b1);
        fails(op("unaudit", BATCH, b), "单据已经发生变更，不能反审核。");
        assertEquals("C", load(BILL, b1.getPkValue()).getString("billstatus"));
        // The refused unaudit keeps the bill in C and keeps the row's link to it.
        assertEquals(b1.getPkValue(), load(BATCH, b.getPkValue()).getDynamicObjectCollection("entry").get(0).get("intbillid"));
        // Without operatebybatch, the same bill unaudits on its own, so the refusal comes from the
        // batch option.
        assertTrue(op("unaudit", BILL, OperateOption.create(), b1).isSuccess());
    }
}
