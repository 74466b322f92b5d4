/*
 * Tests ProductList on a bos_list of ifm_product that setUp opens over three products. Two are in
 * CNY and one has no currency, each with its own effective date, and USD exists but is used by
 * none of them. Tests check the ordering, the currency filter column and the prechange operation.
 * The page that prechange shows is then opened through ProductEditTest.edit.
 */
package kd.tmc.ifm.formplugin.product;

import static kd.tmc.ifm.formplugin.FormSeed.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormHost;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.Query;
import kd.bos.orm.query.QFilter;
import kd.tmc.ifm.formplugin.FormSeed;

public class ProductListTest {

    private DynamicObject cny;
    private DynamicObject p1;
    private FormHost list;

    @Before
    public void setUp() {
        FormSeed.reset();
        cny = rec("bd_currency", "number", "CNY");
        rec("bd_currency", "number", "USD");
        p1 = rec("ifm_product", "name", "P1", "currency", cny, "servicecategory", "deposit", "effectivedate", new Date(2000));
        rec("ifm_product", "name", "P2", "currency", cny, "effectivedate", new Date(1000));
        rec("ifm_product", "name", "P3", "effectivedate", new Date(3000));
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("bos_list");
        sp.setBillFormId("ifm_product");
        list = new FormHost(sp, new ProductList()).open();
    }

    @Test
    public void listIsOrderedByEffectiveDate() {
        assertEquals("effectivedate asc", list.getBillList().getOrderBy());
        // P2 (1000), P1 (2000), P3 (3000): ascending effective date.
        assertEquals(Arrays.asList("P2", "P1", "P3"),
                list.getBillList().getListRecords().stream().map(r -> r.get("name")).collect(Collectors.toList()));
    }

    @Test
    public void currencyFilterOffersCurrenciesInUse() {
        QFilter[] filters = list.filterColumnSetFilter("currency.name").getQFilters().toArray(new QFilter[0]);
        // Queried against bd_currency, the column filter yields only the currency some product
        // uses, so USD is not offered.
        assertEquals(Arrays.asList("CNY"), Query.find("bd_currency", filters, null, 0).stream()
                .map(r -> r.get("number")).collect(Collectors.toList()));
        // Other columns get no filter.
        assertEquals(0, list.filterColumnSetFilter("name").getQFilters().size());
    }

    @Test
    public void prechangeOpensProductChangePage() {
        list.getBillList().select(p1.getPkValue());
        list.invokeOperation("prechange");
        BaseShowParameter sp = (BaseShowParameter) list.getShownForms().get(0);
        // prechange opens the stored product in a new tab and marks the change page only through
        // the pageType parameter.
        assertEquals("ifm_product ifm " + ShowType.MainNewTabPage + " " + p1.getPkValue() + " {pageType=change}",
                sp.getFormId() + " " + sp.getAppId() + " " + sp.getOpenStyle().getShowType() + " " + sp.getPkId()
                + " " + sp.getCustomParams());
        // Feeding the shown parameter into the edit page confirms that it really opens in change
        // mode: one history row, and the name locked.
        FormHost page = ProductEditTest.edit(sp);
        assertEquals(1, page.getModel().getEntryRowCount("hist_entry"));
        assertFalse(page.isEnabled("name"));
    }
}
