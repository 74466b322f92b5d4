/*
 * Tests the current interest bill with the biz types preint, currentint and reversepreint through
 * save, submit, audit, unaudit, redwriteoff and unredwriteoff. seed() builds one settlement centre
 * with preintway "cebtf" and two interest objects, O1 on A1 and O2 on A2. pre() builds a bill of
 * 10 for one of them. fails, get and reverseBills read the outcome back. Tests check which bills
 * pass, the messages of refused ones, write-off status and amounts, batch ids, the reverse bills
 * created and each object's lastpreintdate.
 */
package kd.tmc.ifm.business.interest;

import static kd.tmc.ifm.Seed.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.ifm.Seed;

/** Current interest and pre-interest bills: save, submit, audit, unaudit, red write-off and its cancelling. */
public class CurrentIntBillTest {

    static final String BILL = "ifm_currentintbill";
    /**
     * Static so that the helpers can use them; seed() replaces them before each test.
     */
    static DynamicObject sc, a1, a2, o1, o2;

    /** A settlement centre on the difference top-up way; O1 (account A1) settled to 2023-12-31, O2 (A2) new. */
    static void seed() {
        Seed.reset();
        sc = rec("bd_finorginfo", "name", "SC");
        rec("ifm_settcentersetting", "settlecenter", sc, "preintway", "cebtf");
        a1 = rec("ifm_inneracct", "number", "A1");
        a2 = rec("ifm_inneracct", "number", "A2");
        // O1 was last settled the day before it starts; O2 has no last interest or pre-interest
        // date.
        o1 = rec("ifm_intobject", "name", "O1", "number", "N1", "settlecenter", sc, "startintdate", d("2024-01-01"),
                "lastintdate", d("2023-12-31"));
        o2 = rec("ifm_intobject", "name", "O2", "number", "N2", "settlecenter", sc, "startintdate", d("2024-01-01"));
    }

    @Before
    public void setUp() {
        seed();
    }

    /**
     * Parses in the default time zone and turns a malformed date into an IllegalArgumentException.
     */
    static Date d(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A pre-interest bill of 10 on the object (stored when a status is given). */
    static DynamicObject pre(DynamicObject o, String status, String begin, String end, Object... kv) {
        // Any object other than o1 gets account A2. Every bill has 10 as its amount, no write-off
        // and batch B1 until kv overrides them.
        DynamicObject b = obj(BILL, "biztype", "preint", "intobject", o, "inneracct", o == o1 ? a1 : a2,
                "settlecenter", sc, "begindate", d(begin), "enddate", d(end), "actualinstamt", BigDecimal.TEN,
                "writeoffstatus", "no_writeoff", "batchno", "B1", "billstatus", status);
        for (int i = 0; i < kv.length; i += 2) {
            b.set((String) kv[i], kv[i + 1]);
        }
        // With a null status the bill stays unsaved, for operations that save it themselves.
        return status == null ? b : DataStore.save(b);
    }

    static void fails(OperationResult r, String... texts) {
        assertFalse(r.isSuccess());
        for (String t : texts) {
            // Each expected text must equal a whole line of the messages split on newline, so the
            // same text with and without a final full stop are different lines.
            assertTrue(messages(r), Arrays.asList(messages(r).split("\n")).contains(t));
        }
    }

    static DynamicObject get(DynamicObject o) {
        return load(o.getDataEntityType().getName(), o.getPkValue());
    }

    static List<DynamicObject> reverseBills() {
        // Picks the stored reverse pre-interest bills that write-offs create.
        return DataStore.records(BILL).stream().filter(b -> "reversepreint".equals(b.getString("biztype")))
                .collect(Collectors.toList());
    }

    @Test
    public void save() {
        // Both begin on 2024-01-01, which matches O1's last date plus one day and O2's start date.
        DynamicObject p = pre(o1, null, "2024-01-01", "2024-01-31"), q = pre(o2, null, "2024-01-01", "2024-01-31");
        assertTrue(OperationServiceHelper.executeOperate("save", BILL, new DynamicObject[]{p, q}, null).isSuccess());
        assertEquals(2, DataStore.records(BILL).size());
    }

    @Test
    public void saveChecksDatesAndDuplicateReverseBills() {
        // A stored reverse bill for A1 over January, which makes the fourth bill below a
        // duplicate.
        pre(o1, "C", "2024-01-01", "2024-01-31", "biztype", "reversepreint");
        // The first bill begins the day after O1's last settlement on 2023-12-31 and passes. The
        // second begins on 2024-01-02 and fails the last-settlement check. The third, on O2
        // (number N2), begins on 2024-01-05 and fails the last-pre-interest check. The fourth
        // duplicates the stored reverse bill.
        DynamicObject[] bills = {pre(o1, null, "2024-01-01", "2024-01-31", "biztype", "currentint"),
                pre(o1, null, "2024-01-02", "2024-01-31", "biztype", "currentint"),
                pre(o2, null, "2024-01-05", "2024-01-31"),
                pre(o1, null, "2024-01-01", "2024-01-31", "biztype", "reversepreint")};
        OperationResult r = OperationServiceHelper.executeOperate("save", BILL, bills, null);
        fails(r, "计息对象O1的上次结息日已经发生了变化，请确认后重新计算。", "计息对象N2的上次预提日已经发生了变化，请确认后重新计算。",
                "A1存在相同日期的冲销预提单，请确认后重新冲销。");
        // Only the first bill is saved.
        assertEquals(List.of(bills[0].getPkValue()), r.getSuccessPkIds());
    }

    @Test
    public void submit() {
        DynamicObject p = pre(o1, "A", "2024-01-01", "2024-01-31"), q = pre(o2, "A", "2024-01-01", "2024-01-31");
        assertTrue(op("submit", BILL, p, q).isSuccess());
        assertEquals("B", get(q).getString("billstatus"));
    }

    @Test
    public void submitOnWayChecks() {
        // O1 has a March draft in progress, and O2 already has an audited January bill, yet q
        // begins on 2024-01-01.
        pre(o1, "A", "2024-03-01", "2024-03-31");
        pre(o2, "C", "2024-01-01", "2024-01-31");
        DynamicObject p = pre(o1, "A", "2024-01-01", "2024-01-31"), q = pre(o2, "A", "2024-01-01", "2024-02-29");
        // a reverse bill first in the call gets no on-way check; the bills after it do
        DynamicObject rev = pre(o2, null, "2024-02-01", "2024-02-29", "biztype", "reversepreint");
        fails(OperationServiceHelper.executeOperate("submit", BILL, new DynamicObject[]{rev, p, q}, null), "当前计息对象存在流程中的利息记录，请先处理。", "当前计息对象存在流程中的利息记录，请先处理",
                "结息单起息日发生了变化，请在单据页面确认后提交。");
        // The refusals are per bill: p is still submitted while q stays in A.
        assertEquals("B", get(p).getString("billstatus"));
        assertEquals("A", get(q).getString("billstatus"));
        OperateOption red = OperateOption.create();
        // With the redwriteoffop variable set, q now submits even though it was refused above.
        red.setVariableValue("redwriteoffop", "redwriteoffop");
        assertTrue(op("submit", BILL, red, q).isSuccess());
    }

    /** P1/Q1 audited for January, P2/Q2 for February audited through the operation. */
    private DynamicObject[] auditFebruary() {
        // The January bills are stored already audited; the February bills are stored submitted
        // and audited by the operation.
        DynamicObject p1 = pre(o1, "C", "2024-01-01", "2024-01-31"), q1 = pre(o2, "C", "2024-01-01", "2024-01-31");
        DynamicObject p2 = pre(o1, "B", "2024-02-01", "2024-02-29"), q2 = pre(o2, "B", "2024-02-01", "2024-02-29");
        assertTrue(op("audit", BILL, p2, q2).isSuccess());
        return new DynamicObject[]{p1, q1, p2, q2};
    }

    @Test
    public void auditRedWritesOffEarlierBills() {
        DynamicObject[] b = auditFebruary();
        DynamicObject p1 = get(b[0]);
        // Auditing February writes off O1's audited January bill in full: 10 written off and 0
        // left.
        assertEquals("red_writeoff", p1.getString("writeoffstatus"));
        assertEquals(0, BigDecimal.TEN.compareTo(p1.getBigDecimal("writeoffamt")));
        assertEquals(0, p1.getBigDecimal("nowriteoffamt").signum());
        List<DynamicObject> reverse = reverseBills();
        // One reverse bill is made for each object, and each reverse bill points to the January
        // bill.
        assertEquals(2, reverse.size());
        DynamicObject r1 = reverse.get(0);
        assertEquals("C", r1.getString("billstatus"));
        assertEquals(b[0].getPkValue(), r1.get("writeoffpreintbillid"));
        // The batch id on the reverse bill and on the written-off bill is the February bill's id.
        assertEquals(b[2].getPkValue(), r1.get("batchnoid"));
        assertEquals(b[2].getPkValue(), p1.get("batchnoid"));
        // O1's pre-interest date moves to the end of February, and the February bill itself stays
        // unwritten-off.
        assertEquals(d("2024-02-29"), get(o1).getDate("lastpreintdate"));
        assertEquals("no_writeoff", get(b[3]).getString("writeoffstatus"));
    }

    @Test
    public void unauditPreIntBillUndoesItsRedWriteOff() {
        DynamicObject[] b = auditFebruary();
        // The January bill is both written off and not the latest, so both messages are expected.
        fails(op("unaudit", BILL, b[0]), "未冲销的单据才允许反审核", "不是最后一笔利息预提单不允许反审核。");
        // Unauditing February deletes the reverse bills, restores January's 10 unwritten-off
        // amount, returns February to A and moves O1 back to 2024-01-31.
        assertTrue(op("unaudit", BILL, b[2], b[3]).isSuccess());
        assertTrue(reverseBills().isEmpty());
        assertEquals("no_writeoff", get(b[1]).getString("writeoffstatus"));
        assertEquals(0, BigDecimal.TEN.compareTo(get(b[0]).getBigDecimal("nowriteoffamt")));
        assertEquals("A", get(b[2]).getString("billstatus"));
        assertEquals(d("2024-01-31"), get(o1).getDate("lastpreintdate"));
    }

    private DynamicObject settled(DynamicObject o, String begin, String end) {
        // A stored, audited settlement bill.
        return pre(o, "C", begin, end, "biztype", "currentint");
    }

    @Test
    public void unauditSettlementBill() {
        settled(o1, "2024-01-01", "2024-01-31");
        DynamicObject c2 = settled(o1, "2024-02-01", "2024-02-29"), d1 = settled(o2, "2024-01-01", "2024-01-31");
        // Each bill is the latest for its object, so both unaudits succeed.
        assertTrue(op("unaudit", BILL, c2, d1).isSuccess());
        assertEquals("A", get(d1).getString("billstatus"));
    }

    @Test
    public void unauditSettlementRefused() {
        DynamicObject c1 = settled(o1, "2024-01-01", "2024-01-31"), c2 = settled(o1, "2024-02-01", "2024-02-29");
        DynamicObject d1 = settled(o2, "2024-01-01", "2024-01-31");
        // A receipt transaction from c2 whose intelligent receipt was booked manually blocks c2.
        DynamicObject rec = rec("ifm_rectransbill", "sourcebillid", c2.getPkValue());
        rec("bei_intelrec", "sourcebillid", rec.getPkValue(), "receredtype", "1", "smartmatch", "0",
                "receredway", "manual", "billno", "T1");
        // Registering d1's id as an unfinished transaction blocks d1, and c1 is refused as not the
        // latest.
        TxCheckUtil.getUnfinishedTx().add(d1.getString("id"));
        fails(op("unaudit", BILL, c2, c1, d1), "不是最后一笔利息单不允许反审核。",
                "关联的内部交易明细[T1]不是对账标识码匹配或自动匹配入账，不能自动取消匹配，请在收款入账中心手工取消入账。",
                "结息单审核下推收款处理的分布式事务执行失败或正在执行中，请稍后重试。");
        for (DynamicObject c : new DynamicObject[]{c1, c2, d1}) {
            // All three bills stay audited.
            assertEquals("C", get(c).getString("billstatus"));
        }
    }

    @Test
    public void redWriteOff() {
        // O1's pre-interest date starts at the end of March.
        o1.set("lastpreintdate", d("2024-03-31"));
        DataStore.save(o1);
        pre(o1, "C", "2024-01-01", "2024-01-31");
        DynamicObject p2 = pre(o1, "C", "2024-02-01", "2024-02-29"), p3 = pre(o1, "C", "2024-03-01", "2024-03-31");
        DynamicObject q1 = pre(o2, "C", "2024-01-01", "2024-01-31");
        // The February and March bills of O1 and the January bill of O2 are written off in one
        // call.
        assertTrue(op("redwriteoff", BILL, p2, p3, q1).isSuccess());
        Object batch = get(p2).get("batchnoid");
        // All three bills and their reverse bills share one non-zero batch id.
        assertNotEquals(0L, batch);
        assertEquals(batch, get(q1).get("batchnoid"));
        assertEquals("red_writeoff", get(q1).getString("writeoffstatus"));
        for (DynamicObject r : reverseBills()) {
            assertEquals(batch, r.get("batchnoid"));
            assertEquals("C", r.getString("billstatus"));
        }
        assertEquals(3, reverseBills().size());
        // two bills of one object in one call: the date follows both, back and then forward again
        assertEquals(d("2024-01-31"), get(o1).getDate("lastpreintdate"));
        assertNull(get(o2).getDate("lastpreintdate"));
        assertTrue(op("unredwriteoff", BILL, reverseBills().toArray(new DynamicObject[0])).isSuccess());
        // Cancelling every reverse bill returns O1 to the end of March.
        assertEquals(d("2024-03-31"), get(o1).getDate("lastpreintdate"));
    }

    @Test
    public void redWriteOffRefused() {
        DynamicObject sc2 = rec("bd_finorginfo", "name", "SC2"), sc3 = rec("bd_finorginfo", "name", "SC3");
        // sc2 has no setting, and sc3 uses a different pre-interest way.
        rec("ifm_settcentersetting", "settlecenter", sc3, "preintway", "other");
        // Each bill fails one rule: no setting for sc2, the wrong way for sc3, a settlement biz
        // type, and a bill that is submitted but not audited.
        fails(op("redwriteoff", BILL, pre(o1, "C", "2024-01-01", "2024-01-31", "settlecenter", sc2),
                pre(o1, "C", "2024-01-01", "2024-01-31", "settlecenter", sc3),
                pre(o1, "C", "2024-01-01", "2024-01-31", "biztype", "currentint"),
                pre(o2, "B", "2024-01-01", "2024-01-31")),
                "请先设置结算中心预提方法", "请设置结算中心预提方法为：“差额补提法”", "操作类别为预提结息才允许红字冲销",
                "已审核且未冲销单据才允许冲销");
        // No reverse bill is made when any bill is refused.
        assertTrue(reverseBills().isEmpty());
    }

    @Test
    public void unRedWriteOff() {
        DynamicObject p1 = pre(o1, "C", "2024-01-01", "2024-01-31"), q1 = pre(o2, "C", "2024-01-01", "2024-01-31");
        // The result is not checked; the call only sets up the reverse bills.
        op("redwriteoff", BILL, p1, q1);
        // Only reverse bills may be passed to unredwriteoff.
        fails(op("unredwriteoff", BILL, p1), "操作类别为冲销预提结息才允许反红字冲销");
        assertTrue(op("unredwriteoff", BILL, reverseBills().toArray(new DynamicObject[0])).isSuccess());
        assertTrue(reverseBills().isEmpty());
        DynamicObject p = get(p1);
        // Cancelling restores the original bill to no write-off with its full 10 unwritten-off,
        // and leaves O1 at the end of January.
        assertEquals("no_writeoff", p.getString("writeoffstatus"));
        assertEquals(0, BigDecimal.TEN.compareTo(p.getBigDecimal("nowriteoffamt")));
        assertEquals(0, p.getBigDecimal("writeoffamt").signum());
        assertEquals(d("2024-01-31"), get(o1).getDate("lastpreintdate"));
    }
}
