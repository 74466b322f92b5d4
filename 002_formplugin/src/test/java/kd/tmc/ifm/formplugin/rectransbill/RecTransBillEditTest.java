/*
 * Tests RecTransBillEdit on the receipt bill form. setUp seeds an organisation whose settlement
 * centre is registered with isbasecurrencyrate true, and a CNY currency with two-decimal amount
 * precision. It also seeds a rate table and a finished cashier initialisation that gives the
 * organisation CNY as standard currency and that table. open(pk) shows a new bill for null, or the
 * stored bill in EDIT status.
 */
package kd.tmc.ifm.formplugin.rectransbill;

import static kd.tmc.ifm.formplugin.FormSeed.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormHost;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.tmc.ifm.formplugin.FormSeed;

public class RecTransBillEditTest {

    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject table;

    @Before
    public void setUp() {
        FormSeed.reset();
        org = rec("bos_org", "name", "O1");
        DynamicObject center = rec("bd_finorginfo", "org", org, "finorgtype", rec("bd_finorgtype", "type", "1"));
        rec("ifm_settcentersetting", "settlecenter", center, "isbasecurrencyrate", true);
        cny = rec("bd_currency", "name", "CNY", "amtprecision", 2);
        table = rec("bd_exratetable", "name", "T");
        rec("cas_cashierinit", "org", org, "isfinishinit", true, "standardcurrency", cny, "exratetable", table);
    }

    private static FormHost open(Object pk) {
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("ifm_rectransbill");
        if (pk != null) {
            sp.setPkId(pk);
            sp.setStatus(OperationStatus.EDIT);
        }
        return new FormHost(sp, new RecTransBillEdit()).open();
    }

    private static String label(FormHost h) {
        return ((Label) h.getControl("payernamelb")).getText();
    }

    @Test
    public void billShowsPicturesAndThePayerName() {
        // A customer payer gives the label the customer's name, even though payername is also set.
        FormHost h = open(rec("ifm_rectransbill", "itempayer", rec("bd_customer", "name", "Cust"), "payername", "P").getPkValue());
        assertEquals("/icons/pc/entrance/cn_sk_80_80.png", ((Image) h.getControl("payeepic")).getUrl());
        assertEquals("/icons/pc/entrance/cn_fk_80_80.png", ((Image) h.getControl("orgpic")).getUrl());
        assertEquals("Cust", label(h));
        // Without a customer, the label falls back to payername, and with neither it is null.
        assertEquals("P", label(open(rec("ifm_rectransbill", "payername", "P").getPkValue())));
        assertNull(label(open(rec("ifm_rectransbill", "billno", "1").getPkValue())));
    }

    @Test
    public void rateAndLocalAmountFollowTheBill() {
        DynamicObject usd = rec("bd_currency", "name", "USD");
        DynamicObject jpy = rec("bd_currency", "name", "JPY");
        // USD is quoted directly (quotetype "0", 7.1), JPY indirectly (quotetype "1", 20).
        rec("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7.1"), "quotetype", "0", "effectdate", new Date(0));
        rec("bd_exrate", "exratetable", table, "orgcur", jpy, "cur", cny, "excval", new BigDecimal("20"), "quotetype", "1", "effectdate", new Date(0));
        FormHost h = open(null);
        IDataModel m = h.getModel();
        // Choosing the organisation fills the base currency from its cashier initialisation.
        m.setValue("scorg", org);
        assertEquals(cny.getPkValue(), m.getDataEntity().getDynamicObject("basecurrency").getPkValue());
        m.setValue("currency", usd);
        m.setValue("actrecamt", new BigDecimal("100"));
        assertEquals(new BigDecimal("7.1"), m.getValue("exrate"));
        // 100 × 7.1 = 710.00, at CNY's two-decimal precision.
        assertEquals(new BigDecimal("710.00"), m.getValue("localamt"));
        m.setValue("currency", jpy);
        assertEquals("1", m.getValue("quotation"));
        // Indirect quote divides instead: 100 / 20 = 5.00.
        assertEquals(new BigDecimal("5.00"), m.getValue("localamt"));
        m.setValue("currency", cny);
        // A bill already in the base currency keeps its amount: 100.00.
        assertEquals(new BigDecimal("100.00"), m.getValue("localamt"));

        m.setValue("currency", rec("bd_currency", "name", "EUR"));
        assertNull(m.getValue("exrate"));
        // With no rate for EUR the rate is cleared and the local amount is zero. compareTo is used
        // because the scale of that zero is not fixed.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) m.getValue("localamt")));
    }
}
