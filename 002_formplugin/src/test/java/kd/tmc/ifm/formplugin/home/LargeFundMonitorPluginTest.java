/*
 * Checks which transaction details the large-fund card plugin lists. setUp registers one
 * settlement centre, gives it an inner bank account and adds seven details. Two of them, U1 and
 * U2, should pass. Each of the five marked "x" breaks exactly one condition: amount, date, source
 * bill, account kind or centre registration. The tests open the form through FormHost and read its
 * entry rows.
 */
package kd.tmc.ifm.formplugin.home;

import static kd.tmc.ifm.formplugin.FormSeed.rec;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormHost;
import kd.bos.form.FormShowParameter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.ifm.formplugin.FormSeed;

public class LargeFundMonitorPluginTest {

    /**
     * Threshold amount: details debited at exactly this value are listed, while 1,000,000 is not.
     */
    private static final BigDecimal BIG = new BigDecimal("2000000");
    private final Date today = new Date();
    private DynamicObject center;
    private DynamicObject innerBank;

    @Before
    public void setUp() {
        FormSeed.reset();
        DynamicObject type = rec("bd_finorgtype", "type", "1");
        center = rec("bd_finorginfo", "finorgtype", type);
        rec("ifm_settcentersetting", "settlecenter", center);
        innerBank = rec("bd_accountbanks", "acctclassify", "inner_account");
        detail(innerBank, center, DateUtils.getLastDay(today, 3), BIG, "ifm_transhandlebill", "U1");
        detail(innerBank, center, today, BIG.add(BigDecimal.ONE), "ifm_transhandlebill", "U2");
        // Below the threshold, so it is excluded.
        detail(innerBank, center, today, new BigDecimal("1000000"), "ifm_transhandlebill", "x");
        // Its date is built from getLastMonth and getLastDay, and it falls outside the card's
        // period.
        detail(innerBank, center, DateUtils.getLastDay(DateUtils.getLastMonth(today, 1), 1), BIG, "ifm_transhandlebill", "x");
        // Same amount and date as U2 but from a receipt bill rather than a transfer-handling bill,
        // so it is excluded.
        detail(innerBank, center, today, BIG, "ifm_rectransbill", "x");
        // This account is classified "bank" rather than "inner_account", so the detail is
        // excluded.
        detail(rec("bd_accountbanks", "acctclassify", "bank"), center, today, BIG, "ifm_transhandlebill", "x");
        detail(innerBank, rec("bd_finorginfo", "finorgtype", type), today, BIG, "ifm_transhandlebill", "x");
    }

    /**
     * Every call saves a fresh CNY currency record. The centre is stored in the detail's "bank"
     * field, which is separate from its "accountbank".
     */
    private static void detail(DynamicObject bank, DynamicObject centre, Date date, BigDecimal debit, String source, String unit) {
        rec("ifm_transdetail", "accountbank", bank, "bank", centre, "bizdate", date, "debitamount", debit,
                "sourcebilltype", source, "currency", rec("bd_currency", "name", "CNY"), "oppunit", unit);
    }

    private static FormHost open() {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("ifm_largefundmonitor");
        sp.setAppId("ifm");
        return new FormHost(sp, new LargeFundMonitorPlugin()).open();
    }

    private static List<DynamicObject> rows(FormHost h) {
        return h.getModel().getEntryEntity("entryentity");
    }

    @Test
    public void cardShowsLastMonthsLargeDebitsOfRegisteredCentresNewestFirst() {
        List<DynamicObject> rows = rows(open());
        // Only U1 and U2 survive. U2 is dated today and U1 three days back, so U2 comes first.
        assertEquals(2, rows.size());
        assertEquals("U2", rows.get(0).getString("oppunit"));
        // compareTo ignores BigDecimal scale, which equals would not.
        assertEquals(0, BIG.add(BigDecimal.ONE).compareTo(rows.get(0).getBigDecimal("debitamount")));
        assertEquals("U1", rows.get(1).getString("oppunit"));
    }

    @Test
    public void refreshShowsTheCurrentRowsOnce() {
        FormHost h = open();
        // This detail is added after the form opened, so it can appear only through the refresh.
        detail(innerBank, center, today, BIG, "ifm_transhandlebill", "U3");
        h.click("btn_refresh");
        // Three rows, not five: the refresh replaces the rows instead of appending to them.
        assertEquals(3, rows(h).size());
        assertEquals("刷新成功", h.getSuccessNotifications().get(0));
    }
}
