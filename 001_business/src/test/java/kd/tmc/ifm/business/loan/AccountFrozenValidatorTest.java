/*
 * Tests the validators of the account-freeze bill for save, submit and unaudit. account() creates
 * inner accounts whose balance, when given, comes from one transaction detail. bill() builds
 * unsaved bills with numbered billnos, and run() executes an operation through
 * OperationServiceHelper. expect() matches each bill to the exact messages it got. Save and submit
 * first run a batch that passes, then a batch in which each bill breaks a rule, so the expected
 * message shows which check fired for that bill.
 */
package kd.tmc.ifm.business.loan;

import static kd.tmc.ifm.Seed.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.ifm.Seed;

public class AccountFrozenValidatorTest {

    private static final String FROZEN = "ifm_accountfrozen";
    /**
     * Messages that more than one test expects; texts that occur once are written inline.
     */
    private static final String PENDING = "当前所选“内部账户”已有未审核记录，请先审核。";
    private static final String OVER_FREEZABLE = "“金额”必须小于等于所选账户的可冻结余额。";
    private static final String OVER_TOTAL = "“金额”必须小于等于累计冻结金额。";
    private static final String NO_AMOUNT = "请填写“金额”。";
    /**
     * Instance counter for billnos. JUnit creates a new instance for each test, so numbering
     * restarts at F1 in every test.
     */
    private int number;

    @Before
    public void setUp() {
        Seed.reset();
    }

    /** An inner account; a balance gives it one transaction detail of that amount today. */
    private static DynamicObject account(String status, String balance) {
        DynamicObject account = rec("ifm_inneracct", "acctstatus", status);
        if (balance != null) {
            // With a null balance the account has no transaction detail at all, which save refuses
            // for amount bills with the zero-or-empty balance message.
            rec("ifm_transdetail", "inneracct", account, "bizdate", new Date(),
                    "creditamount", new BigDecimal(balance));
        }
        return account;
    }

    /** An unsaved bill in status A: account, type, then optional amount and total frozen amount. */
    private DynamicObject bill(DynamicObject account, String type, String... amounts) {
        // The pre-increment makes the first bill F1. Missing amounts become 0: bill(acct,
        // "account_thaw") has frozenamount 0 and totalfrozenamount 0, while bill(acct,
        // "amount_frozen", "500", "300") has 500 and 300.
        return obj(FROZEN, "billno", "F" + ++number, "billstatus", "A", "account", account, "frozentype", type,
                "frozenamount", new BigDecimal(amounts.length > 0 ? amounts[0] : "0"),
                "totalfrozenamount", new BigDecimal(amounts.length > 1 ? amounts[1] : "0"));
    }

    private static OperationResult run(String opKey, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(opKey, FROZEN, bills, null);
    }

    private static void expect(OperationResult res, Object... billsAndTexts) {
        // Arguments come in (bill, text) pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. msg() joins every message for the bill with ";", so the
        // text must equal all of them, not just contain one.
        for (int i = 0; i < billsAndTexts.length; i += 2) {
            assertEquals(billsAndTexts[i + 1], LoanBillProductValidatorTest.msg(res, (DynamicObject) billsAndTexts[i]));
        }
    }

    @Test
    public void saveChecksAmountsAgainstBalanceAndPendingBills() {
        DynamicObject normal = account("normal", "800");
        DynamicObject freeze = bill(normal, "amount_frozen", "500", "300");
        DynamicObject thaw = bill(account("frozen", "100"), "account_thaw");
        // On the 800 account, freezing 500 with 300 already frozen is accepted, while 500.01 below
        // is refused as above the freezable balance.
        assertEquals(2, run("save", freeze, thaw).getSuccessPkIds().size());
        // Saving the stored freeze bill again passes, so its own unaudited record does not count
        // against it.
        assertTrue(run("save", load(FROZEN, freeze.getPkValue())).isSuccess());

        DynamicObject noAccount = bill(null, "amount_frozen", "1");
        DynamicObject noAmount = bill(normal, "amount_frozen");
        DynamicObject noBalance = bill(account("normal", null), "amount_frozen", "1");
        DynamicObject tooMuch = bill(normal, "amount_frozen", "500.01", "300");
        DynamicObject thawTooMuch = bill(normal, "amount_thaw", "301", "300");
        // The account normal already has the saved freeze bill, which is still unaudited.
        DynamicObject pending = bill(normal, "amount_thaw", "300", "300");
        OperationResult res = run("save", noAccount, noAmount, noBalance, tooMuch, thawTooMuch, pending);
        assertTrue(res.getSuccessPkIds().isEmpty());
        expect(res, noAccount, "请选择“内部账户”。", noAmount, NO_AMOUNT,
                noBalance, "“账户最新余额”为0或空时，不允许保存金额冻结和金额解冻单据。", tooMuch, OVER_FREEZABLE,
                thawTooMuch, OVER_TOTAL, pending, PENDING);
        // Only the two bills from the first save are stored; none of the six refused bills was
        // written.
        assertEquals(2, DataStore.records(FROZEN).size());
    }

    @Test
    public void submitChecksPendingBillsAccountStatusAmountsAndDates() {
        DynamicObject normal = account("normal", "800");
        DynamicObject frozen = account("frozen", "100");
        DynamicObject f1 = DataStore.save(bill(normal, "amount_frozen", "800"));
        DynamicObject f2 = DataStore.save(bill(frozen, "account_thaw"));
        // Freezing the full 800 balance on a normal account and thawing a frozen account both
        // submit. f1 stays unaudited, so the later account_frozen bill on normal is refused as
        // pending.
        assertEquals(2, run("submit", f1, f2).getSuccessPkIds().size());
        assertEquals("B", load(FROZEN, f2.getPkValue()).getString("billstatus"));

        DynamicObject pending = bill(normal, "account_frozen");
        DynamicObject other = account("normal", "800");
        // The frozen account has no balance, and the refusal expected for it concerns only the
        // account status.
        DynamicObject freezeFrozen = bill(account("frozen", null), "account_frozen");
        DynamicObject thawNormal = bill(other, "account_thaw");
        DynamicObject noAmount = bill(other, "amount_frozen");
        DynamicObject tooMuch = bill(other, "amount_frozen", "500.01", "300");
        DynamicObject thawTooMuch = bill(other, "amount_thaw", "301", "300");
        // This bill has no account, yet only the date rule is expected: applydate is today and
        // frozenenddate is the epoch start.
        DynamicObject lateApply = bill(null, "account_frozen");
        lateApply.set("applydate", new Date());
        lateApply.set("frozenenddate", new Date(0));
        OperationResult res = run("submit", pending, freezeFrozen, thawNormal, noAmount, tooMuch, thawTooMuch,
                lateApply);
        assertTrue(res.getSuccessPkIds().isEmpty());
        expect(res, pending, PENDING, freezeFrozen, "仅账户状态为正常的“内部账户”才能提交账户冻结。",
                thawNormal, "仅账户状态为冻结的“内部账户”才能提交账户解冻。",
                noAmount, NO_AMOUNT, tooMuch, OVER_FREEZABLE, thawTooMuch, OVER_TOTAL,
                lateApply, "“申请日期”要小于等于“冻结结束日”。");
    }

    @Test
    public void unauditRefusesAccountBillsWhoseStatusIsAlreadyUndone() {
        DynamicObject normal = account("normal", "800");
        DynamicObject frozen = account("frozen", null);
        // These pass because each account is in the state the audit produced: frozen after
        // account_frozen, normal after account_thaw. amount_frozen on a normal account also
        // unaudits.
        DynamicObject[] good = {bill(frozen, "account_frozen"), bill(normal, "account_thaw"),
                bill(normal, "amount_frozen")};
        // Each of these is on an account already back in its earlier state, so unaudit refuses it.
        DynamicObject[] bad = {bill(normal, "account_frozen"), bill(frozen, "account_thaw")};
        for (DynamicObject b : new DynamicObject[] {good[0], good[1], good[2], bad[0], bad[1]}) {
            b.set("billstatus", "C");
            DataStore.save(b);
        }
        OperationResult res = run("unaudit", good);
        assertEquals(3, res.getSuccessPkIds().size());
        assertEquals("A", load(FROZEN, good[0].getPkValue()).getString("billstatus"));
        res = run("unaudit", bad);
        assertTrue(res.getSuccessPkIds().isEmpty());
        expect(res, bad[0], "账户状态为正常的“内部账户”不允许反审核。", bad[1], "账户状态为冻结的“内部账户”不允许反审核。");
    }
}
