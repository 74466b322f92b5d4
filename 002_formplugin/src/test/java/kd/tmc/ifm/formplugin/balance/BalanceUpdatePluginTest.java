/*
 * Tests BalanceUpdatePlugin's afterUpdate and afterRollback against rows inserted directly into
 * T_Bei_BankBalance. setUp links one bank account to inner account A1 and gives it an earlier
 * credit of 100, a current-day credit of 50 and an audited amount freeze of 20. A second bank
 * account has nothing linked. The expected figures below are worked out from these seeds, and the
 * queue messages show which ids the plugin announced.
 */
package kd.tmc.ifm.formplugin.balance;

import static kd.tmc.ifm.formplugin.FormSeed.rec;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mq.MQFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.ifm.formplugin.FormSeed;

public class BalanceUpdatePluginTest {

    private final Date day = DateUtils.getCurrentDate();
    private long bank;
    private long other;
    private long cny;

    @Before
    public void setUp() {
        FormSeed.reset();
        DynamicObject currency = rec("bd_currency", "name", "CNY");
        DynamicObject acct = rec("ifm_inneracct", "number", "A1");
        DynamicObject bankAcct = rec("bd_accountbanks", "inneracct", acct);
        bank = bankAcct.getLong("id");
        other = rec("bd_accountbanks", "number", "B").getLong("id");
        cny = currency.getLong("id");
        Date before = DateUtils.getLastDay(day, 2);
        rec("ifm_transdetail", "accountbank", bankAcct, "currency", currency, "bizdate", before, "creditamount", new BigDecimal("100"));
        rec("ifm_transdetail", "accountbank", bankAcct, "currency", currency, "bizdate", day, "creditamount", new BigDecimal("50"));
        rec("ifm_accountfrozen", "account", acct, "billstatus", "C", "frozentype", "amount_frozen",
                "frozenamount", new BigDecimal("20"), "applydate", before);
        // The rows are id, account, last balance, credit and debit. Rows 1 and 3 belong to the
        // linked account and row 2 to the unlinked one.
        row(1, bank, "0", "50", "10");
        row(2, other, "200", "5", "0");
        row(3, bank, "0", "0", "10");
    }

    private void row(long id, long acct, String lst, String credit, String debit) {
        DB.update(DBRouteConst.TMC, "INSERT INTO T_Bei_BankBalance (FId,FAccountBankId,FCurrencyId,FBizDate,FLstBalance,"
                + "FCreditAmount,FDebitAmount) VALUES (?,?,?,?,?,?,?)", new Object[]{id, acct, cny, day,
                new BigDecimal(lst), new BigDecimal(credit), new BigDecimal(debit)});
    }

    /** Per row: last balance, amount, available, frozen. */
    private static void assertRows(String... expected) {
        // Rows are read in FId order and compared with compareTo, so differing decimal scales
        // still match. The expected string is the failure message.
        String[] cols = {"FLstBalance", "FAmount", "FValiBalance", "FFreezeBalance"};
        DataSet ds = DB.queryDataSet("t", DBRouteConst.TMC,
                "SELECT " + String.join(",", cols) + " FROM T_Bei_BankBalance ORDER BY FId", new Object[0]);
        for (String e : expected) {
            Row r = ds.next();
            String[] v = e.split(" ");
            for (int i = 0; i < v.length; i++) {
                assertEquals(e, 0, new BigDecimal(v[i]).compareTo(r.getBigDecimal(cols[i])));
            }
        }
    }

    private static List<Object> messages(String queue) {
        return MQFactory.get().getMessages(queue);
    }

    @Test
    public void afterUpdateFillsTheLastBalanceRecomputesAndNotifies() {
        new BalanceUpdatePlugin().afterUpdate(new BalanceUpdateArgs(Arrays.asList(1L, 2L, 3L)));
        // Row 1 gets the earlier 100 as its last balance, giving 100 + 50 - 10 = 140, then 140 -
        // 20 = 120 available with 20 frozen. Row 2 keeps 200, giving 205 with no freeze. Row 3
        // gives 100 - 10 = 90 and 70 available.
        assertRows("100 140 120 20", "200 205 205 0", "100 90 70 20");
        assertEquals(Arrays.asList(new HashSet<>(Arrays.asList(1L, 2L, 3L))), messages("tmc.innerbal_queue"));
    }

    @Test
    public void afterRollbackRecomputesOnlyAndFallsBackToThePlainQueue() {
        // With the prefixed queue refusing messages, the plugin's messages must end up on the
        // plain innerbal_queue.
        MQFactory.get().refuse("tmc.innerbal_queue");
        new BalanceUpdatePlugin().afterRollback(new BalanceUpdateArgs(Arrays.asList(1L, 2L, 3L)));
        // A rollback leaves the last balance at 0. Row 1 gives 40 and 20 available. Row 3 goes to
        // -10 but its available balance is 0, not -30.
        assertRows("0 40 20 20", "200 205 205 0", "0 -10 0 20");
        new BalanceUpdatePlugin().afterRollback(new BalanceUpdateArgs(Arrays.asList()));
        // The empty rollback still sends a message, an empty id set, after the first one.
        assertEquals(Arrays.asList(new HashSet<>(Arrays.asList(1L, 2L, 3L)), new HashSet<>()), messages("innerbal_queue"));
    }
}
