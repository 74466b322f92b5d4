/*
 * Exercises the pre-interest batch entity through submit, audit and unaudit, and checks that a
 * batch refuses objects that another unfinished batch already holds. setUp gives o1 and o2 a
 * lastpreintdate of 2024-01-31 and January bills from pre(), so the February rows continue from
 * that date. Each test builds batches with batch() and row(), runs op() on them, and reads the
 * stored result back through get(), entry() and intBill(). The unaudit test relies on audit having
 * moved those dates and write-off statuses, and checks that both go back.
 */
package kd.tmc.ifm.business.interest;

import static kd.tmc.ifm.Seed.*;
import static kd.tmc.ifm.business.interest.CurrentIntBillTest.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;

/** The current pre-interest batch (submit, audit, unaudit) and the on-way checks of the batches. */
public class PreIntBatchTest {

    private static final String BATCH = "ifm_intbill_batch_pre";
    /**
     * Kept from setUp so the audit and unaudit tests can follow its writeoffstatus from
     * no_writeoff to red_writeoff and back.
     */
    private DynamicObject p1;

    /** O1 and O2 pre-accrued for January (P1, Q1). */
    @Before
    public void setUp() {
        seed();
        for (DynamicObject o : new DynamicObject[]{o1, o2}) {
            // The batch rows start on 2024-02-01, the day after this date; submitRefused shows a
            // row starting 2024-02-05 being refused with the changed-date message.
            o.set("lastpreintdate", d("2024-01-31"));
            DataStore.save(o);
        }
        p1 = pre(o1, "C", "2024-01-01", "2024-01-31");
        pre(o2, "C", "2024-01-01", "2024-01-31");
    }

    /**
     * Any object other than o1 gets account a2, including o3 in currentBatchOnWayCheck. Every row
     * ends on 2024-02-29, the date audit writes into lastpreintdate, and carries an actual
     * interest amount of 1.
     */
    private static Object[] row(DynamicObject o, String begin) {
        return new Object[]{"intobject", o, "inneracct", o == o1 ? a1 : a2, "settlecenter", sc,
                "startdate", d(begin), "enddate", d("2024-02-29"), "actualinstamt", java.math.BigDecimal.ONE};
    }

    /**
     * Every batch gets billno PB and biztype preint whatever entity it is saved as. This is why
     * pushed bills carry batchno PB, and why currentBatchOnWayCheck has to reset biztype.
     */
    private static DynamicObject batch(String entity, String status, Object[]... rows) {
        return rec(entity, "billno", "PB", "operatetype", "preint", "interesttype", "currentint", "biztype", "preint",
                "billstatus", status, "entry", rows(rows));
    }

    private static DynamicObjectCollection entry(DynamicObject batch) {
        return get(batch).getDynamicObjectCollection("entry");
    }

    /**
     * Follows the row's intbillid to the interest bill that submit pushed for it; after unaudit
     * that id is 0.
     */
    private static DynamicObject intBill(DynamicObjectCollection entry, int i) {
        return load(BILL, entry.get(i).get("intbillid"));
    }

    @Test
    public void submitPushesOneBillPerRow() {
        DynamicObject b = batch(BATCH, "A", row(o1, "2024-02-01"), row(o2, "2024-02-01"));
        assertTrue(op("submit", BATCH, b).isSuccess());
        DynamicObjectCollection entry = entry(b);
        for (int i = 0; i < 2; i++) {
            DynamicObject bill = intBill(entry, i);
            // Submit leaves each pushed bill in status B, writes its billno into the row's
            // intdetailnum and sets the row's status to success.
            assertEquals("B", bill.getString("billstatus"));
            assertEquals("preint", bill.getString("biztype"));
            assertEquals("PB", bill.getString("batchno"));
            assertEquals(d("2024-02-01"), bill.getDate("begindate"));
            assertEquals(entry.get(i).getLong("intobject"), bill.getLong("intobject"));
            assertEquals(bill.getString("billno"), entry.get(i).getString("intdetailnum"));
            assertEquals("success", entry.get(i).getString("status"));
        }
        assertEquals("B", get(b).getString("billstatus"));
    }

    @Test
    public void submitRefused() {
        // This batch only holds o1. An unsubmitted current-interest batch is enough for the
        // pre-interest submit to refuse the row for O1.
        batch("ifm_intbill_batch_current", "A", row(o1, "2024-02-01"));
        DynamicObject b1 = batch(BATCH, "A", row(o1, "2024-02-01")), b2 = batch(BATCH, "A", row(o2, "2024-02-05"));
        fails(op("submit", BATCH, b1, b2), "计息对象【O1】存在正在处理的批量操作，请先完成后再操作。",
                "利息单生成失败：计息对象N2的上次预提日已经发生了变化，请确认后重新计算。");
        // Only the two January bills from setUp are stored, so neither batch pushed anything. b2
        // stays in A although its refusal has another cause than b1's.
        assertEquals(2, DataStore.records(BILL).size());
        assertEquals("A", get(b2).getString("billstatus"));
    }

    @Test
    public void auditAuditsThePushedBills() {
        DynamicObject b = batch(BATCH, "A", row(o1, "2024-02-01"), row(o2, "2024-02-01"));
        op("submit", BATCH, b);
        assertTrue(op("audit", BATCH, b).isSuccess());
        assertEquals("C", intBill(entry(b), 1).getString("billstatus"));
        // Auditing the February bill marks o1's January bill p1 as red_writeoff and moves o1's
        // lastpreintdate to the row's end date, 2024-02-29.
        assertEquals("red_writeoff", get(p1).getString("writeoffstatus"));
        assertEquals(d("2024-02-29"), get(o1).getDate("lastpreintdate"));
    }

    @Test
    public void auditRecordsAFailedRow() {
        // A second January bill for o2 with biztype reversepreint makes only o2's row fail at
        // audit; the batch operation still reports success.
        pre(o2, "C", "2024-01-01", "2024-01-31", "biztype", "reversepreint");
        DynamicObject b = batch(BATCH, "A", row(o1, "2024-02-01"), row(o2, "2024-02-01"));
        op("submit", BATCH, b);
        assertTrue(op("audit", BATCH, b).isSuccess());
        DynamicObjectCollection entry = entry(b);
        assertEquals("C", intBill(entry, 0).getString("billstatus"));
        assertEquals("B", intBill(entry, 1).getString("billstatus"));
        // A failed row keeps its bill in B and stores the failure text in intcomment, while row 0
        // of the same batch is audited to C.
        assertEquals("fail", entry.get(1).getString("status"));
        assertEquals("利息单审核失败：A2存在相同日期的冲销预提单，请确认后重新冲销。", entry.get(1).getString("intcomment"));
    }

    @Test
    public void unauditDeletesThePushedBills() {
        DynamicObject b = batch(BATCH, "A", row(o1, "2024-02-01"), row(o2, "2024-02-01"));
        op("submit", BATCH, b);
        op("audit", BATCH, b);
        assertTrue(op("unaudit", BATCH, b).isSuccess());
        // Two records means the pushed bills were deleted, leaving the January pair from setUp.
        assertEquals(2, DataStore.records(BILL).size());
        assertEquals("no_writeoff", get(p1).getString("writeoffstatus"));
        assertEquals(d("2024-01-31"), get(o1).getDate("lastpreintdate"));
        for (DynamicObject row : entry(b)) {
            assertEquals(0L, row.getLong("intbillid"));
            // The concatenation is empty only when intdetailnum and status are both empty strings.
            assertEquals("", row.getString("intdetailnum") + row.getString("status"));
        }
        assertEquals("A", get(b).getString("billstatus"));
    }

    @Test
    public void unauditRefusedForReversedOrChangedRows() {
        DynamicObject b1 = batch(BATCH, "C", row(o1, "2024-02-01")), b2 = batch(BATCH, "C", row(o2, "2024-02-01"));
        // b1's row gets intdetailnum PD1 so that the reverse batch below can point at it. b2's row
        // is flagged isinterest, which unaudit treats as a changed detail status.
        b1.getDynamicObjectCollection("entry").get(0).set("intdetailnum", "PD1");
        b2.getDynamicObjectCollection("entry").get(0).set("isinterest", true);
        DataStore.save(b1);
        DataStore.save(b2);
        // An unsubmitted reverseint batch whose row's sourceentryid is b1's row counts as an
        // on-way reversal of PD1.
        DynamicObject reverse = batch(BATCH, "A", new Object[]{"sourceentryid", entry(b1).get(0).getPkValue()});
        reverse.set("operatetype", "reverseint");
        DataStore.save(reverse);
        fails(op("unaudit", BATCH, b1, b2), "预提利息单PD1存在在途的冲销预提单据，请先处理后再操作。",
                "单据内明细记录状态已经发生变化，不能反审核。");
        // With operatebycurrent set to the string "true", the same two batches unaudit without
        // either refusal.
        OperateOption byCurrent = OperateOption.create();
        byCurrent.setVariableValue("operatebycurrent", "true");
        assertTrue(op("unaudit", BATCH, byCurrent, b1, b2).isSuccess());
    }

    @Test
    public void currentBatchOnWayCheck() {
        String current = "ifm_intbill_batch_current";
        DynamicObject o3 = rec("ifm_intobject", "name", "O3");
        // x, in status B, holds both o1 and o2, so y's refusal names both objects in one message,
        // joined by a full-width comma. w only holds o3 and reaches B.
        DynamicObject x = batch(current, "B", row(o1, "2024-02-01"), row(o2, "2024-02-01"));
        DynamicObject y = batch(current, "A", row(o1, "2024-02-01"), row(o2, "2024-02-01"));
        DynamicObject w = batch(current, "A", row(o3, "2024-02-01"));
        for (DynamicObject b : new DynamicObject[]{x, y, w}) {
            // batch() stores biztype preint, so these current-interest batches need currentint set
            // and must be saved again.
            b.set("biztype", "currentint");
            DataStore.save(b);
        }
        fails(op("submit", current, y, w), "计息对象【O1，O2】存在正在处理的批量操作，请先完成后再操作。");
        assertEquals("B", get(w).getString("billstatus"));
        assertEquals("A", get(y).getString("billstatus"));
    }
}
