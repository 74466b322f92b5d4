/*
 * Tests saving three kinds of interest objects: objects bound to an internal bank account,
 * bank-account objects and subject-based objects. Each test starts from Seed.reset() and fresh
 * base records. It builds unsaved objects with obj(), then runs save or batchsave through
 * OperationServiceHelper. It checks either success or, through fails, the expected validation
 * messages. It then counts the stored records in DataStore to show that refused objects were not
 * stored.
 */
package kd.tmc.ifm.business.bankint;

import static kd.tmc.ifm.Seed.*;
import static kd.tmc.ifm.business.bankint.BankBatchIntTest.d;
import static kd.tmc.ifm.business.bankint.BankBatchIntTest.fails;
import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.ifm.Seed;

/** Saving interest objects: ifm_intobject, ifm_bankacctintobject, ifm_extintobject (save and batch entry). */
public class IntObjectSaveTest {

    /**
     * Entity keys for the three interest object forms: internal-account, bank-account and
     * subject-based.
     */
    private static final String INT = "ifm_intobject", BEA = "ifm_bankacctintobject", EXT = "ifm_extintobject";
    private static final BigDecimal ONE = BigDecimal.ONE, TEN = BigDecimal.TEN;
    /**
     * Base records rebuilt before every test; account() uses cny as the currency of each bank
     * account it creates, and ext() uses org and item.
     */
    private DynamicObject cny, org, item;

    @Before
    public void setUp() {
        // The record counts asserted through DataStore.records rely on each test starting from
        // this reset.
        Seed.reset();
        cny = rec("bd_currency", "number", "CNY");
        org = rec("bos_org", "number", "ORG");
        item = rec("bd_asstacttype", "number", "AT");
    }

    /**
     * A fresh OperateOption per call, so no option variable set for one operation reaches the
     * next.
     */
    private static OperationResult run(String opKey, String entity, DynamicObject... objs) {
        return OperationServiceHelper.executeOperate(opKey, entity, objs, OperateOption.create());
    }

    /** A new object of the entity, interest from 2024-01-01, last settled on the given day, plus fields. */
    private static DynamicObject obj(String entity, String last, Object... kv) {
        // The start date is fixed at 2024-01-01, so the last argument alone decides the
        // last-settlement check. For example, "2024-02-01" is after the start and is refused,
        // while "2023-12-31" and "2024-01-01" pass.
        DynamicObject o = Seed.obj(entity, "startintdate", d("2024-01-01"), "lastintdate", d(last));
        // kv holds field-name and value pairs in turn; an odd length would index past the end of
        // the array.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Builds a bank account with an internal account whose interest flag is the given value;
     * passing false drives the message about binding a non-interest account.
     */
    private DynamicObject account(String no, boolean interest) {
        return rec("bd_accountbanks", "number", no, "inneracct", rec("ifm_inneracct", "interest", interest),
                "currency", rows(row("fbasedataid", cny)));
    }

    @Test
    public void saveIntObjects() {
        // Two rate tiers: the first runs from 1 to 10 and the second is open-ended from 10, which
        // satisfies every tier rule checked below.
        DynamicObject a = obj(INT, "2023-12-31", "intobject", account("N1", true),
                "depositentry", rows(row("beginvalue", ONE, "endvalue", TEN), row("beginvalue", TEN)));
        DynamicObject b = obj(INT, "2024-01-01", "intobject", account("N2", true));
        OperationResult r = run("save", INT, a, b);
        assertTrue(messages(r), r.isSuccess());
        assertEquals(2, DataStore.records(INT).size());
    }

    @Test
    public void intObjectRules() {
        DynamicObject n1 = account("N1", true);
        // N1 now already has a stored object. The next save also has a last date after the start,
        // an end date before the start and a reference rate in another currency. All four messages
        // are expected together, so the checks do not stop at the first failure.
        rec(INT, "intobject", n1);
        fails(run("save", INT, obj(INT, "2024-02-01", "intobject", n1, "endintdate", d("2023-01-01"),
                "referrate", rec("ifm_referrate", "currency", rec("bd_currency")))),
                "内部账户[N1]已关联计息对象。", "上次结息日必须小于或等于启用日期。", "内部存款利率的币种和内部银行账户的币种不一致。",
                "计息结束日期不能早于启用日期。");
        DynamicObject n2 = account("N2", false);
        // Interest is off on N2 and only one rate row is given, so both rules fail.
        fails(run("save", INT, obj(INT, "2024-01-01", "intobject", n2, "depositentry", rows(row("endvalue", ONE)))),
                "内部账户是否计息已关闭，不能绑定内部计息对象。", "利率配置至少需要两行数据");
        DynamicObject n3 = account("N3", true);
        // The first of two rows has no end value.
        fails(run("save", INT, obj(INT, "2024-01-01", "intobject", n3,
                "depositentry", rows(row("beginvalue", ONE), row("beginvalue", ONE, "endvalue", TEN)))),
                "请填写“存款利率配置”第1行:“结束值”。");
        // The first row ends at 1, below its begin value of 10.
        fails(run("save", INT, obj(INT, "2024-01-01", "intobject", n3,
                "depositentry", rows(row("beginvalue", TEN, "endvalue", ONE), row("endvalue", TEN)))), "填入的结束值必须大于起始值");
        // The first row's end of 10 is not less than the next row's end of 10.
        fails(run("save", INT, obj(INT, "2024-01-01", "intobject", n3,
                "depositentry", rows(row("endvalue", TEN), row("beginvalue", ONE, "endvalue", TEN)))), "填入的结束值必须小于下一行的结束值");
    }

    /** A stored object in a current interest batch may move its last interest date, with a warning. */
    @Test
    public void intObjectInABatchWarns() {
        DynamicObject a = obj(INT, "2024-01-01", "intobject", account("N1", true));
        // The object is stored first and then referenced from a current interest batch entry,
        // which turns the date change into a warning instead of a refusal.
        run("save", INT, a);
        rec("ifm_intbill_batch_current", "entry", rows(row("intobject", a)));
        // Moving the last date forward, from 2024-01-01 to 2024-02-01, warns of a possible
        // interest gap; moving it back to 2023-12-01 below warns of interest charged twice.
        a.set("lastintdate", d("2024-02-01"));
        OperationResult r = run("save", INT, a);
        assertTrue(r.isSuccess());
        assertTrue(messages(r).contains("计息对象已参与计息，修改的上次结息日可能存在断息。"));
        a.set("lastintdate", d("2023-12-01"));
        assertTrue(messages(run("save", INT, a)).contains("计息对象已参与计息，修改的上次结息日可能存在重息。"));
    }

    @Test
    public void bankAcctIntObjects() {
        DynamicObject bank = rec("bd_accountbanks", "number", "B1");
        DynamicObject a = obj(BEA, "2023-12-31", "name", "E1", "intobject", bank, "currency", cny,
                "biztype", "bankacct", "datasource", "bei");
        // This uses the same bank account as a but another currency, and both saves succeed.
        DynamicObject b = obj(BEA, "2024-01-01", "name", "E2", "intobject", bank, "currency", rec("bd_currency"),
                "biztype", "bankacct", "datasource", "bei");
        assertTrue(run("save", BEA, a, b).isSuccess());
        // Re-saving a stored object does not collide with its own account or name.
        assertTrue(run("save", BEA, load(BEA, a.getPkValue())).isSuccess());
        // The same name, account and currency as the stored E1, with a last date after the start,
        // gives the three messages.
        fails(run("save", BEA, obj(BEA, "2024-02-01", "name", "E1", "intobject", bank, "currency", cny)),
                "上次结息日必须小于或等于启用日期。", "保存失败，已存在该银行账户的计息对象，请确认再保存。", "保存失败，已存在相同名称，请确认再保存。");
        assertEquals(2, DataStore.records(BEA).size());
    }

    private DynamicObject ext(String last, DynamicObject acct, Object[]... rs) {
        // relateitem is true exactly when accounting-item rows are passed.
        return obj(EXT, last, "accountorg", org, "intobject", acct, "relateitem", rs.length > 0, "entry", rows(rs));
    }

    @Test
    public void extIntObjects() {
        DynamicObject acct1 = rec("bd_accountview"), acct2 = rec("bd_accountview");
        // acct1 has no rows; acct2 has one unselected row and one selected row with detail 7.
        assertTrue(run("save", EXT, ext("2023-12-31", acct1), ext("2024-01-01", acct2,
                row("select", false, "asstactitem", item), row("select", true, "asstactitem", item, "detailid", 7L))).isSuccess());
        // acct1 already has a stored object.
        fails(run("save", EXT, ext("2024-02-01", acct1)),
                "上次结息日必须小于或等于启用日期。", "保存失败，已存在该科目的计息对象，请确认再保存。");
        // acct2 with the same selected item and detail 7 is a duplicate.
        fails(run("save", EXT, ext("2024-01-01", acct2, row("select", true, "asstactitem", item, "detailid", 7L))),
                "保存失败，已存在该科目的计息对象，请确认再保存。");
        // No row is selected.
        fails(run("save", EXT, ext("2024-01-01", acct2, row("select", false, "asstactitem", item))), "请选择核算项目类型。");
        // Two selected rows are refused even though one has a detail.
        fails(run("save", EXT, ext("2024-01-01", acct2, row("select", true, "asstactitem", item, "detailid", 8L),
                row("select", true, "asstactitem", item))), "核算项目类型分录只能选择一个。");
        // The row is selected but has no detailid.
        fails(run("save", EXT, ext("2024-01-01", acct2, row("select", true, "asstactitem", item))), "请选择核算项目。");
        // Only the two objects from the first save are stored.
        assertEquals(2, DataStore.records(EXT).size());
    }

    @Test
    public void extIntObjectBatchEntry() {
        DynamicObject acct = rec("bd_accountview");
        // Under batchsave, two objects on the same subject in one call are both stored, and a
        // selected row without detailid passes, unlike with save.
        assertTrue(run("batchsave", EXT, ext("2024-01-01", acct, row("select", true)), ext("2023-01-01", acct)).isSuccess());
        assertEquals(2, DataStore.records(EXT).size());
        // Under batchsave, an unselected row gives the missing-item message rather than the
        // missing-type message seen with save.
        fails(run("batchsave", EXT, ext("2024-03-01", acct, row("select", false))),
                "请选择核算项目。", "上次结息日必须小于或等于启用日期。");
    }
}
