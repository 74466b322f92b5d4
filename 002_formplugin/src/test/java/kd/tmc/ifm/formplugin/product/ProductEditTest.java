/*
 * Tests ProductEdit by opening ifm_product through FormHost, setting model values and reading back
 * values, combo items, field states and what the reference-rate picker would list. setUp seeds CNY
 * plus three reference rates: a one-year and a five-year CNY rate, and a one-year rate in another
 * currency. The count the picker lists therefore shows how far it is narrowed by currency and
 * term.
 */
package kd.tmc.ifm.formplugin.product;

import static kd.tmc.ifm.formplugin.FormSeed.rec;
import static kd.tmc.ifm.formplugin.FormSeed.row;
import static kd.tmc.ifm.formplugin.FormSeed.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormHost;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.tmc.ifm.formplugin.FormSeed;

public class ProductEditTest {

    private DynamicObject cny;
    private DynamicObject rate;

    @Before
    public void setUp() {
        FormSeed.reset();
        cny = rec("bd_currency", "number", "CNY");
        rate = rec("ifm_referrate", "number", "LPR1Y", "currency", cny, "term", "oneYear");
        rec("ifm_referrate", "number", "LPR5Y", "currency", cny, "term", "fiveYear");
        rec("ifm_referrate", "number", "USD1Y", "currency", rec("bd_currency"), "term", "oneYear");
    }

    /** A product form: new data, or the stored product with this pk; pageType "change" when asked. */
    static FormHost edit(BaseShowParameter sp) {
        // Package-private so ProductListTest can open the page that its prechange operation shows.
        sp.setFormId("ifm_product");
        return new FormHost(sp, new ProductEdit()).open();
    }

    /**
     * A null pk opens a new product, and a null pageType opens the ordinary page.
     */
    private static FormHost edit(Object pk, String pageType) {
        BaseShowParameter sp = new BaseShowParameter();
        sp.setPkId(pk);
        sp.setCustomParam("pageType", pageType);
        return edit(sp);
    }

    /**
     * Fails if the picker was cancelled, then returns the numbers of the rates the picker would
     * list.
     */
    private static List<Object> picked(BeforeF7SelectEvent e) {
        assertFalse(e.isCancel());
        return FormHost.listRecords((ListShowParameter) e.getFormShowParameter()).stream()
                .map(r -> r.get("number")).collect(Collectors.toList());
    }

    @Test
    public void ratePickerListsRatesOfProductCurrencyAndTerm() {
        FormHost host = edit(null, null);
        // With a field missing, the picker still lists all three rates and adds one tip per call.
        // The first call has neither currency nor term, the second has no term.
        assertEquals(3, picked(host.beforeF7Select("referrate")).size());
        host.getModel().setValue("currency", cny);
        assertEquals(3, picked(host.beforeF7Select("referrate")).size());
        assertEquals(Arrays.asList("请先选择“币种”。", "请先选择“产品期限”。"), host.getTipNotifications());
        host.getModel().setValue("productterm", "oneYear");
        // Currency CNY plus term oneYear leaves one rate.
        assertEquals(Arrays.asList("LPR1Y"), picked(host.beforeF7Select("referrate")));
    }

    @Test
    public void serviceCategoryDrivesCategoryTermAndClearsRate() {
        Object loan = rec("ifm_product", "servicecategory", "loan", "category", "short", "currency", cny).getPkValue();
        FormHost host = edit(loan, null);
        IDataModel m = host.getModel();
        // A loaded loan product does not make price_num mandatory.
        assertFalse(host.isMustInput("price_num"));
        m.setValue("referrate", rate);
        m.setValue("servicecategory", "deposit");
        assertEquals("[current, agreement, notice, regular]", values(host));
        // Switching to deposit resets the category to current and the term to "-".
        assertEquals("current -", m.getValue("category") + " " + m.getValue("productterm"));
        assertNull(m.getValue("referrate"));
        // The cleared rate is also pushed to the view.
        assertTrue(host.getUpdatedViews().contains("referrate"));
        assertTrue(host.isMustInput("price_num"));

        m.setValue("servicecategory", "loan");
        assertEquals("[short, medium_long, long]", values(host));
        // Switching back to loan picks short with its one-year term.
        assertEquals("short oneYear", m.getValue("category") + " " + m.getValue("productterm"));
        m.setValue("referrate", rate);
        // A currency change also clears the chosen rate.
        m.setValue("currency", rec("bd_currency"));
        assertNull(m.getValue("referrate"));
    }

    private static String values(FormHost host) {
        return host.getComboItems("category").stream().map(i -> i.getValue()).collect(Collectors.toList()).toString();
    }

    @Test
    public void categoryGivesDefaultTerm() {
        IDataModel m = edit(null, null).getModel();
        // Category and expected default term, in pairs. "-" is the value for no term, and other,
        // like long and medium_long, gives fiveYear.
        String[] pairs = {"agreement", "-", "notice", "week", "regular", "season", "medium_long", "fiveYear",
            "short", "oneYear", "long", "fiveYear", "other", "fiveYear"};
        for (int i = 0; i < pairs.length; i += 2) {
            m.setValue("category", pairs[i]);
            // The category is the failure message, so a failing pair names itself.
            assertEquals(pairs[i], pairs[i + 1], m.getValue("productterm"));
        }
    }

    @Test
    public void floatingRateBuildsListedPriceFromReferenceRate() {
        FormHost host = edit(null, null);
        IDataModel m = host.getModel();
        m.setValue("price", "3.1");
        m.setValue("floatrate", true);
        // Turning floating rate on clears the price text and sets price_num to zero.
        assertNull(m.getValue("price"));
        assertEquals(0, m.getDataEntity().getBigDecimal("price_num").signum());
        assertTrue(host.isMustInput("referrate"));
        m.setValue("referrate", rate);
        // The price text stays empty until a direction is chosen.
        assertNull(m.getValue("price"));
        m.setValue("floatdirection", "up");
        assertEquals("LPR1Y", m.getValue("price"));
        m.setValue("floatpoints", 50);
        // Points are appended as "+50bp" to the rate number. The down direction on the next lines
        // gives "-50bp".
        assertEquals("LPR1Y+50bp", m.getValue("price"));
        m.setValue("floatdirection", "down");
        assertEquals("LPR1Y-50bp", m.getValue("price"));
        m.setValue("referrate", null);
        // Clearing the rate keeps the last built price text.
        assertEquals("LPR1Y-50bp", m.getValue("price"));
        m.setValue("floatrate", false);
        assertNull(m.getValue("price"));
    }

    @Test
    public void loadedProductKeepsCategoryAndFollowsHistory() {
        Object fresh = rec("ifm_product", "servicecategory", "deposit", "category", "notice").getPkValue();
        FormHost host = edit(fresh, null);
        assertEquals("[current, agreement, notice, regular]", values(host));
        // A loaded product keeps its stored category. It is not reset to current the way a user
        // change is.
        assertEquals("notice", host.getModel().getValue("category"));
        assertFalse(host.isVisible("his_advconap"));
        assertTrue(host.isEnabled("floatrate") && host.isMustInput("price_num"));

        Object changed = rec("ifm_product", "servicecategory", "loan", "hist_entry", rows(row("e_price", "1"))).getPkValue();
        host = edit(changed, null);
        assertTrue(host.isVisible("his_advconap"));
        // With history rows, the history panel shows, floatrate and servicecategory are locked,
        // and price_num is no longer mandatory.
        assertFalse(host.isEnabled("floatrate") || host.isEnabled("servicecategory") || host.isMustInput("price_num"));
    }

    @Test
    public void changePageLocksIdentityAndCopiesCurrentTermsToHistory() {
        Object deposit = rec("ifm_product", "name", "D", "servicecategory", "deposit", "initdepositlimit", 100,
                "convertunit", "day", "price_num", 5, "price", "1.5", "comment", "c", "floatpoints", 9).getPkValue();
        FormHost host = edit(deposit, "change");
        for (String f : new String[]{"name", "servicecategory", "currency", "category", "productterm", "floatrate"}) {
            assertFalse(f, host.isEnabled(f));
        }
        DynamicObject r = host.getModel().getEntryEntity("hist_entry").get(0);
        // For a non-floating deposit, floatpoints is copied as 0 even though the product holds 9.
        assertEquals("100 day 5 1.5 c 0", r.getString("e_initdepositlimit") + " " + r.get("e_convertunit") + " "
                + r.get("e_price_num") + " " + r.get("e_price") + " " + r.get("e_comment") + " " + r.getLong("e_floatpoints"));

        Object loan = rec("ifm_product", "servicecategory", "loan", "floatrate", true, "floatdirection", "up",
                "floatpoints", 9, "referrate", rate, "price_num", 5, "price", "LPR1Y+9bp").getPkValue();
        r = edit(loan, "change").getModel().getEntryEntity("hist_entry").get(0);
        // For a floating loan, the float fields and the rate are copied, but e_price_num stays
        // null although the product holds 5.
        assertEquals("true up 9 LPR1Y LPR1Y+9bp null", r.get("e_floatrate") + " " + r.get("e_floatdirection") + " "
                + r.get("e_floatpoints") + " " + r.getDynamicObject("e_referrate").get("number") + " " + r.get("e_price")
                + " " + r.get("e_price_num"));
        // Only the change page adds the history row.
        assertEquals(0, edit(loan, null).getModel().getEntryRowCount("hist_entry"));
    }
}
