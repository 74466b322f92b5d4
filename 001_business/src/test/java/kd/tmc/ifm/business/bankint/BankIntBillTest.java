/*
 * Tests run audit and unaudit on bank interest bills and unaudit, writeoff and unwriteoff on bank
 * pre-interest bills, reusing d and fails from BankBatchIntTest. The bill helper stores an audited
 * (C), not written-off bill for one interest object and period, and trailing pairs override any of
 * these fields. Assertions read the objects' lastintdate and lastpreintdate back from the store to
 * show how each operation moves them.
 */
package kd.tmc.ifm.business.bankint;

import static kd.tmc.ifm.Seed.*;
import static kd.tmc.ifm.business.bankint.BankBatchIntTest.d;
import static kd.tmc.ifm.business.bankint.BankBatchIntTest.fails;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.ifm.Seed;

/** Bank interest bills (audit, unaudit) and bank pre-interest bills (unaudit, write-off, cancel write-off). */
public class BankIntBillTest {

    private static final String BILL = "ifm_currentintbill_bank", PRE = "ifm_preintbill_bank";
    private DynamicObject o1, o2;

    @Before
    public void setUp() {
        Seed.reset();
        o1 = rec("ifm_bankacctintobject", "name", "A1", "lastintdate", d("2024-03-20"));
        o2 = rec("ifm_bankacctintobject", "name", "A2", "lastintdate", d("2024-03-20"));
    }

    /**
     * biztype follows the entity: preint for pre-interest bills, currentint for interest bills.
     */
    private DynamicObject bill(String entity, DynamicObject obj, String begin, String end, Object... kv) {
        DynamicObject b = rec(entity, "billstatus", "C", "biztype", PRE.equals(entity) ? "preint" : "currentint",
                "writeoffstatus", "no_writeoff", "intobject", obj, "begindate", d(begin), "interestday", d(end));
        for (int i = 0; i < kv.length; i += 2) {
            b.set((String) kv[i], kv[i + 1]);
        }
        return DataStore.save(b);
    }

    /**
     * Reloads the object, since the operation changes the stored record rather than o1 or o2.
     */
    private Object date(DynamicObject obj, String field) {
        return load("ifm_bankacctintobject", obj.getPkValue()).getDate(field);
    }

    @Test
    public void auditAndUnauditMoveTheLastIntDate() {
        DynamicObject b1 = bill(BILL, o1, "2024-03-21", "2024-06-20", "billstatus", "B");
        // The end dates differ by a day, so each object's lastintdate proves it took its own
        // bill's end.
        DynamicObject b2 = bill(BILL, o2, "2024-03-21", "2024-06-21", "billstatus", "B");
        assertTrue(op("audit", BILL, b1, b2).isSuccess());
        assertEquals(d("2024-06-20"), date(o1, "lastintdate"));
        assertEquals(d("2024-06-21"), date(o2, "lastintdate"));
        // Unaudit resets o2 to 2024-03-20, the day before its bill's begindate, returns the bill
        // to A and sets ischanged.
        assertTrue(op("unaudit", BILL, b1, b2).isSuccess());
        assertEquals(d("2024-03-20"), date(o2, "lastintdate"));
        DynamicObject s = load(BILL, b1.getPkValue());
        assertEquals("A", s.getString("billstatus"));
        assertTrue(s.getBoolean("ischanged"));
    }

    @Test
    public void unauditRefusedForOlderOrDownstreamBill() {
        DynamicObject b1 = bill(BILL, o1, "2024-03-21", "2024-06-20");
        DynamicObject b2 = bill(BILL, o2, "2024-03-21", "2024-06-20");
        // A later bill on o1 (from 2024-06-21) makes b1 no longer the last settlement of its
        // object.
        bill(BILL, o1, "2024-06-21", "2024-09-20", "billstatus", "A");
        // The stored relation to a receipt bill gives b2 a downstream bill, which should block its
        // unaudit.
        TmcBotpHelper.saveRelation(BILL, b2.getLong("id"), "cas_recbill", rec("cas_recbill").getLong("id"));
        fails(op("unaudit", BILL, b1), "只能对最后一次结息操作反审核。");
        fails(op("unaudit", BILL, b2), "已有下游单据，操作失败。");
        assertEquals("C", load(BILL, b2.getPkValue()).getString("billstatus"));
    }

    @Test
    public void unauditPreIntBill() {
        // Two audited pre-interest bills on different objects unaudit together and go back to A.
        DynamicObject p1 = bill(PRE, o1, "2024-06-21", "2024-07-20"), p2 = bill(PRE, o2, "2024-06-21", "2024-07-20");
        assertTrue(op("unaudit", PRE, p1, p2).isSuccess());
        assertEquals("A", load(PRE, p2.getPkValue()).getString("billstatus"));
    }

    @Test
    public void unauditPreIntRefused() {
        DynamicObject p1 = bill(PRE, o1, "2024-06-21", "2024-07-20");
        // A reverseint copy is refused because only preint bills may be unaudited.
        DynamicObject red = bill(PRE, o1, "2024-06-21", "2024-07-20", "biztype", "reverseint");
        DynamicObject p2 = bill(PRE, o2, "2024-06-21", "2024-07-20", "writeoffstatus", "red_writeoff");
        // A later pre-interest bill on o1 makes p1 no longer the last one.
        bill(PRE, o1, "2024-07-21", "2024-08-20");
        fails(op("unaudit", PRE, red), "只能反审核操作类别为预提利息的单据");
        fails(op("unaudit", PRE, p2), "已有预提单被冲销预提，无法反审核。");
        fails(op("unaudit", PRE, p1), "只能对最后一次预提操作反审核。");
        // With operatebybatch set, a bill that is not written off but carries ischanged is refused
        // as already changed.
        OperateOption byBatch = OperateOption.create();
        byBatch.setVariableValue("operatebybatch", "true");
        p2.set("writeoffstatus", "no_writeoff");
        p2.set("ischanged", true);
        fails(op("unaudit", PRE, byBatch, DataStore.save(p2)), "单据已经发生变更，不能反审核。");
    }

    @Test
    public void writeOffMakesAuditedRedCopies() {
        // User 1 is the session user that Seed.reset sets, so red copies should carry creator 1.
        rec("bos_user", "id", 1L, "name", "U");
        DynamicObject p1 = bill(PRE, o1, "2024-06-21", "2024-07-20", "billno", "P1");
        DynamicObject p2 = bill(PRE, o2, "2024-06-22", "2024-07-20", "billno", "P2");
        assertTrue(op("writeoff", PRE, p1, p2).isSuccess());
        // Four records: the two originals plus one reverseint copy each, all audited and
        // red_writeoff.
        assertEquals(4, DataStore.records(PRE).size());
        for (DynamicObject p : DataStore.records(PRE)) {
            assertEquals("red_writeoff", p.getString("writeoffstatus"));
            assertEquals("C", p.getString("billstatus"));
            if ("reverseint".equals(p.getString("biztype"))) {
                DynamicObject src = load(PRE, p.get("writeoffpreintbillid"));
                assertEquals(src.getLong("intobject"), p.getLong("intobject"));
                assertTrue(p.getString("billno").startsWith(PRE + "-"));
                assertEquals(1L, p.getLong("creator"));
            }
        }
        // lastpreintdate becomes the day before each begindate: 2024-06-21 gives 2024-06-20 for
        // o1, and 2024-06-22 gives 2024-06-21 for o2. lastintdate stays as it was.
        assertEquals(d("2024-06-20"), date(o1, "lastpreintdate"));
        assertEquals(d("2024-06-21"), date(o2, "lastpreintdate"));
        assertEquals(d("2024-03-20"), date(o1, "lastintdate"));
    }

    @Test
    public void unWriteOffRestoresTheOriginalsAndDeletesTheRedCopies() {
        DynamicObject p1 = bill(PRE, o1, "2024-06-21", "2024-07-20", "writeoffstatus", "red_writeoff");
        DynamicObject p2 = bill(PRE, o2, "2024-06-21", "2024-07-21", "writeoffstatus", "red_writeoff");
        // Each red copy points at its original through writeoffpreintbillid, the link unwriteoff
        // follows.
        DynamicObject r1 = bill(PRE, o1, "2024-06-21", "2024-07-20", "biztype", "reverseint",
                "writeoffstatus", "red_writeoff", "writeoffpreintbillid", p1.getPkValue());
        DynamicObject r2 = bill(PRE, o2, "2024-06-21", "2024-07-21", "biztype", "reverseint",
                "writeoffstatus", "red_writeoff", "writeoffpreintbillid", p2.getPkValue());
        assertTrue(op("unwriteoff", PRE, r1, r2).isSuccess());
        // Only the two originals remain, back to no_writeoff.
        assertEquals(2, DataStore.records(PRE).size());
        assertEquals("no_writeoff", load(PRE, p1.getPkValue()).getString("writeoffstatus"));
        assertEquals("no_writeoff", load(PRE, p2.getPkValue()).getString("writeoffstatus"));
        // o2's lastpreintdate becomes its restored bill's end date, 2024-07-21.
        assertEquals(d("2024-07-21"), date(o2, "lastpreintdate"));
    }
}
