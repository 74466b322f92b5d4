/*
 * Tests the freeze and thaw bill form plugin InnerAccountFrozenEdit by opening it in a FormHost
 * with custom parameters or as a new bill. The checks cover which fields it fills, which it locks
 * or makes required, and how the pickers are filtered. setUp seeds one organisation with one
 * enabled settlement centre of finorgtype "1", plus two centres the plugin must skip: one disabled
 * and one of type "2". It also gives the account 500 credited, 120 debited and three freeze bills,
 * so the expected balance and frozen totals can be worked out from these records.
 */
package kd.tmc.ifm.formplugin.accountfrozen;

import static kd.tmc.ifm.formplugin.FormSeed.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormHost;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.tmc.ifm.formplugin.FormSeed;

public class InnerAccountFrozenEditTest {

    private DynamicObject org;
    private DynamicObject center;
    private DynamicObject acct;

    @Before
    public void setUp() {
        FormSeed.reset();
        org = rec("bos_org", "name", "O1");
        DynamicObject type = rec("bd_finorgtype", "type", "1");
        // This is the only centre that is both enabled and of type "1", which is why the centre
        // picker later lists exactly one record.
        center = rec("bd_finorginfo", "org", org, "finorgtype", type, "enable", true);
        rec("bd_finorginfo", "finorgtype", type, "enable", false);
        rec("bd_finorginfo", "finorgtype", rec("bd_finorgtype", "type", "2"), "enable", true);
        acct = account("normal");
        rec("ifm_transdetail", "inneracct", acct, "bizdate", new Date(), "creditamount", new BigDecimal("500"));
        // The expected latest balance is 500 - 120 = 380.
        rec("ifm_transdetail", "inneracct", acct, "bizdate", new Date(), "debitamount", new BigDecimal("120"));
        // The form shows a frozen total of 30, not 10 + 30, and the status-A bill of 99 is left
        // out. The later test that adds 45 confirms the value matches the last stored audited (C)
        // bill.
        rec("ifm_accountfrozen", "account", acct, "billstatus", "C", "totalfrozenamount", new BigDecimal("10"));
        rec("ifm_accountfrozen", "account", acct, "billstatus", "C", "totalfrozenamount", new BigDecimal("30"));
        rec("ifm_accountfrozen", "account", acct, "billstatus", "A", "totalfrozenamount", new BigDecimal("99"));
    }

    private DynamicObject account(String status) {
        return rec("ifm_inneracct", "finorg", center, "org", org, "currency_dflt", rec("bd_currency", "name", "CNY"),
                "acctstatus", status);
    }

    /**
     * The params come as key/value pairs that become custom parameters, and each call opens a new
     * form over the same seeded store.
     */
    private static FormHost open(Object... params) {
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("ifm_accountfrozen");
        for (int i = 0; i < params.length; i += 2) {
            sp.setCustomParam((String) params[i], params[i + 1]);
        }
        return new FormHost(sp, new InnerAccountFrozenEdit()).open();
    }

    @Test
    public void freezeOpenedFromTheAccountIsFilledFromIt() {
        FormHost h = open("operation", "inner_acc_frozen", "account", acct.getPkValue(), "frozentype", "account_frozen");
        DynamicObject d = h.getModel().getDataEntity();
        assertEquals(center.getPkValue(), d.getDynamicObject("settlecenter").getPkValue());
        assertEquals(acct.getPkValue(), d.getDynamicObject("account").getPkValue());
        assertEquals(0, new BigDecimal("380").compareTo(d.getBigDecimal("latestaccountblance")));
        assertEquals(0, new BigDecimal("30").compareTo(d.getBigDecimal("totalfrozenamount")));
        // The currency is copied from the account's default currency.
        assertEquals(acct.getLong("currency_dflt"), d.getLong("currency"));
        assertEquals(org.getPkValue(), d.getDynamicObject("scorg").getPkValue());
        assertEquals("account_frozen", d.getString("frozentype"));
        for (String key : new String[]{"account", "settlecenter", "latestaccountblance", "totalfrozenamount"}) {
            // Everything filled from the account is locked, and only the freeze type stays
            // editable.
            assertFalse(key, h.isEnabled(key));
        }
        assertTrue(h.isEnabled("frozentype"));
    }

    @Test
    public void thawsLockTheTypeAndAmountTypesNeedAnAmount() {
        // On a thaw operation the freeze type is locked to the passed value and the end date is
        // disabled. An amount type makes frozenamount required.
        FormHost h = open("operation", "account_frozen_thaw", "account", acct.getPkValue(), "frozentype", "amount_thaw");
        assertEquals("amount_thaw", h.getModel().getValue("frozentype"));
        assertFalse(h.isEnabled("frozentype"));
        assertFalse(h.isEnabled("frozenenddate"));
        assertTrue(h.isMustInput("frozenamount"));
        // Switching to a whole-account type drops the required amount.
        h.getModel().setValue("frozentype", "account_frozen");
        assertFalse(h.isMustInput("frozenamount"));

        DynamicObject frozen = account("frozen");
        h = open("operation", "inner_acc_thaw", "account", frozen.getPkValue(), "frozentype", "account_thaw");
        assertEquals("account_thaw", h.getModel().getValue("frozentype"));
        assertFalse(h.isEnabled("frozentype"));

        // A copy keeps the passed reason and recomputes the balance (380 again), while the type
        // stays editable and the amount stays required.
        h = open("operation", "account_frozen_copy", "account", acct.getPkValue(), "frozentype", "amount_frozen",
                "frozenreason", "r");
        assertEquals("r", h.getModel().getValue("frozenreason"));
        assertEquals(0, new BigDecimal("380").compareTo(h.getModel().getDataEntity().getBigDecimal("latestaccountblance")));
        assertTrue(h.isEnabled("frozentype") && h.isMustInput("frozenamount"));
    }

    @Test
    public void newBillTakesTheUsersCenterAndFollowsChanges() {
        // The org set by reset is not the organisation of any centre, so a new bill starts without
        // one.
        assertNull(open().getModel().getValue("settlecenter"));
        RequestContext.set(new RequestContext(1L, (Long) org.getPkValue()));
        FormHost h = open();
        IDataModel m = h.getModel();
        assertEquals(center.getPkValue(), ((DynamicObject) m.getValue("settlecenter")).getPkValue());
        assertNull(m.getValue("account"));
        m.setValue("account", acct);
        // The frozen account has no freeze bills, so its total is 0. Its status forces the
        // account_thaw type and locks it.
        m.setValue("account", account("frozen"));
        assertEquals(0, m.getDataEntity().getBigDecimal("totalfrozenamount").signum());
        assertEquals("account_thaw", m.getValue("frozentype"));
        assertFalse(h.isEnabled("frozentype"));
        // Clearing the centre also clears the account chosen under it.
        m.setValue("settlecenter", null);
        assertNull(m.getValue("account"));

        m.setValue("account", acct);
        rec("ifm_transdetail", "inneracct", acct, "bizdate", new Date(), "creditamount", new BigDecimal("20"));
        rec("ifm_accountfrozen", "account", acct, "billstatus", "C", "totalfrozenamount", new BigDecimal("45"));
        // Saving re-reads the balance and the frozen total: 380 + 20 = 400, and the newly stored
        // audited bill's 45.
        h.invokeOperation("save");
        assertEquals(0, new BigDecimal("400").compareTo(m.getDataEntity().getBigDecimal("latestaccountblance")));
        assertEquals(0, new BigDecimal("45").compareTo(m.getDataEntity().getBigDecimal("totalfrozenamount")));
    }

    @Test
    public void pickersFollowTheCenter() {
        FormHost h = open();
        BeforeF7SelectEvent e = h.beforeF7Select("account");
        assertTrue(e.isCancel());
        // The account picker is cancelled until a centre is chosen, and the tip names the missing
        // field.
        assertEquals("请填写“settlecenter”。", h.getTipNotifications().get(0));

        List<DynamicObject> centers = FormHost.listRecords((ListShowParameter) h.beforeF7Select("settlecenter").getFormShowParameter());
        assertEquals(1, centers.size());
        h.getModel().setValue("settlecenter", centers.get(0));
        // This account belongs to a different centre, so it must not appear in the account picker.
        rec("ifm_inneracct", "finorg", rec("bd_finorginfo", "name", "other"));
        e = h.beforeF7Select("account");
        assertFalse(e.isCancel());
        List<DynamicObject> accounts = FormHost.listRecords((ListShowParameter) e.getFormShowParameter());
        assertEquals(1, accounts.size());
        assertEquals(acct.getPkValue(), accounts.get(0).getPkValue());
    }
}
