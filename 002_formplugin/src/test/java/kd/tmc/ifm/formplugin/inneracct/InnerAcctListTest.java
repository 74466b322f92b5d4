/*
 * Exercises InnerAcctList on a list of inner accounts opened through FormHost. setUp seeds an
 * organisation, a settlement-centre finance org (type "1"), a bank finance org (type "2") and
 * three accounts that differ in centre, status, company, opening org and open date. Each list is
 * opened with the plugin plus a recorder plugin that logs finished operations into ran. Tests
 * select rows, invoke operations, click items and fire closed callbacks, then check filters,
 * ordering, records, shown forms, notifications and the store.
 */
package kd.tmc.ifm.formplugin.inneracct;

import static kd.tmc.ifm.formplugin.FormSeed.rec;
import static kd.tmc.ifm.formplugin.FormSeed.row;
import static kd.tmc.ifm.formplugin.FormSeed.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.Query;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.UseStatusEnum;
import kd.tmc.ifm.formplugin.FormSeed;

public class InnerAcctListTest {

    private DynamicObject org;
    private DynamicObject centre;
    private DynamicObject a1;
    private DynamicObject a2;
    private DynamicObject a3;
    /**
     * Filled by the recorder, one entry per finished operation in the order the operations end.
     * Reset for every test because JUnit builds a new instance each time.
     */
    private final List<String> ran = new ArrayList<>();

    @Before
    public void setUp() {
        FormSeed.reset();
        org = rec("bos_org", "name", "O1");
        centre = rec("bd_finorginfo", "org", org, "finorgtype", rec("bd_finorgtype", "type", "1"));
        DynamicObject bank = rec("bd_finorginfo", "org", rec("bos_org"), "finorgtype", rec("bd_finorgtype", "type", "2"));
        // a1 is normal and belongs to org as company. a2 is frozen with no company. a3 hangs off
        // the bank finance org and names org only as opening org. Open dates 1000, 2000 and 3000
        // fix the expected ordering.
        a1 = rec("ifm_inneracct", "number", "A1", "finorg", centre, "company", org, "acctstatus", "normal", "open_date", new Date(1000));
        a2 = rec("ifm_inneracct", "number", "A2", "finorg", centre, "acctstatus", "frozen", "open_date", new Date(2000));
        a3 = rec("ifm_inneracct", "number", "A3", "finorg", bank, "openorg", org, "acctstatus", "normal", "open_date", new Date(3000));
    }

    private FormHost list(String formId, FormHost parent) {
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId(formId);
        sp.setBillFormId("ifm_inneracct");
        sp.setAppId("ifm");
        // With a parent, the list opens as a child of that page. The voucher picker tests depend
        // on this to reach the voucher's org.
        if (parent != null) {
            sp.setParentFormId(parent.getFormShowParameter().getFormId());
            sp.setParentPageId(parent.getPageId());
        }
        AbstractFormPlugin recorder = new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs args) {
                OperateOption opt = ((FormOperate) args.getSource()).getOption();
                // Each entry is the operation key followed by the closereason and closedate
                // options. The "" defaults mean operations without those options log only their
                // key, such as "preclose".
                ran.add(args.getOperateKey() + opt.getVariableValue("closereason", "") + opt.getVariableValue("closedate", ""));
            }
        };
        return new FormHost(sp, new InnerAcctList(), recorder).open();
    }

    private FormHost list() {
        return list("bos_list", null);
    }

    private static List<Object> numbers(List<DynamicObject> records) {
        return records.stream().map(r -> r.get("number")).collect(Collectors.toList());
    }

    @Test
    public void listShowsAccountsOfAuthorisedCentresNewestFirst() {
        FormHost host = list();
        assertNull(host.getShownException());
        FilterContainer fc = host.getControl("filtercontainerap");
        // The three common filter columns, with acctstatus preset to normal.
        assertEquals("[company.name=, finorg.name=, acctstatus=normal]", fc.getCommonFilterColumns().toString());
        // a3 is missing because its finance org is not a centre. A2 (open date 2000) comes before
        // A1 (1000), i.e. newest first.
        assertEquals(Arrays.asList("A2", "A1"), numbers(host.getBillList().getListRecords()));

        // A second page reuses the same show parameter, but the centre is already chosen in the
        // finorg.id filter before opening. In that case the plugin adds no list filter of its own.
        FormHost all = new FormHost(host.getFormShowParameter(), new InnerAcctList());
        all.<FilterContainer>getControl("filtercontainerap").getSelectedValues().put("finorg.id", centre.getPkValue());
        assertNull(all.open().getBillList().getFilter());
    }

    @Test
    public void userWithoutCentreAuthorityIsStopped() {
        // With the only centre deleted, the user has no authorised centre, and opening the list
        // shows an exception.
        DataStore.delete("bd_finorginfo", centre.getPkValue());
        FormHost host = list();
        assertEquals("结算中心未启用", host.getShownException().getMessage());

        // Even with a started centre setting, the open-account click is refused. It returns false,
        // shows a second exception and opens no form. The close button still goes through.
        rec("ifm_settcentersetting", "usestatus", UseStatusEnum.STARTED.getValue());
        assertEquals(false, host.itemClick("tblopenacct"));
        assertEquals("内部账户查询为内部金融机构专用功能，你未被授予该功能操作权限。", host.getShownException().getMessage());
        assertTrue(host.getShownForms().isEmpty());
        assertTrue(host.itemClick("tblclose"));
    }

    @Test
    public void voucherPickerShowsNormalAccountsOfTheVoucherOrg() {
        FormShowParameter vp = new FormShowParameter();
        vp.setFormId("gl_voucher");
        FormHost voucher = new FormHost(vp).openNew();
        voucher.getModel().setValue("org", org);
        // Only A1 qualifies: it is normal and has org as company. a3 stays out although its
        // opening org is org, and a2 is frozen.
        assertEquals(Arrays.asList("A1"), numbers(list("bos_listf7", voucher).getBillList().getListRecords()));

        voucher.getModel().setValue("org", rec("bos_org"));
        assertTrue(list("bos_listf7", voucher).getBillList().getListRecords().isEmpty());
        // Setting a1's opening org to the voucher's new org makes it show again, so the opening
        // org also matches the voucher org.
        a1.set("openorg", voucher.getModel().getValue("org"));
        DataStore.save(a1);
        assertEquals(Arrays.asList("A1"), numbers(list("bos_listf7", voucher).getBillList().getListRecords()));

        // With neither a voucher org nor a centre, the picker opens without an exception and
        // without a filter, but keeps the open_date ordering.
        voucher.getModel().setValue("org", null);
        DataStore.delete("bd_finorginfo", centre.getPkValue());
        FormHost noOrg = list("bos_listf7", voucher);
        assertNull(noOrg.getShownException());
        assertNull(noOrg.getBillList().getFilter());
        assertEquals("open_date desc", noOrg.getBillList().getOrderBy());
    }

    @Test
    public void financeOrgFilterOffersAuthorisedCentresOnly() {
        FormHost host = list();
        List<QFilter> column = host.filterColumnSetFilter("finorg.name").getQFilters();
        List<QFilter> picker = host.filterContainerBeforeF7Select("finorg.number").getQfilters();
        for (List<QFilter> filters : Arrays.asList(column, picker)) {
            List<DynamicObject> orgs = Query.find("bd_finorginfo", filters.toArray(new QFilter[0]), null, 0);
            assertEquals(Arrays.asList(centre.getPkValue()), orgs.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        }
        assertTrue(host.filterColumnSetFilter("company.name").getQFilters().isEmpty());
    }

    @Test
    public void openAccountButtonOpensNewApplication() {
        FormHost host = list();
        assertTrue(host.itemClick("tblopenacct"));
        BillShowParameter sp = (BillShowParameter) host.getShownForms().get(0);
        assertEquals("ifm_inneracctapply " + ShowType.MainNewTabPage + " " + OperationStatus.ADDNEW,
                sp.getFormId() + " " + sp.getOpenStyle().getShowType() + " " + sp.getStatus());
    }

    @Test
    public void freezeOpensFreezePageForNormalAccount() {
        FormHost host = list();
        // With no row selected, the freeze operation returns null.
        assertNull(host.invokeOperation("frozen"));
        host.getBillList().select(a2.getPkValue());
        host.invokeOperation("frozen");
        assertEquals(Arrays.asList("仅账户状态为正常的单据才能冻结。"), host.getTipNotifications());
        assertTrue(host.getShownForms().isEmpty());

        host.getBillList().select(a1.getPkValue());
        host.invokeOperation("frozen");
        FormShowParameter sp = host.getShownForms().get(0);
        assertEquals("ifm_accountfrozen " + OperationStatus.ADDNEW, sp.getFormId() + " " + sp.getStatus());
        assertEquals("{frozentype=account_frozen, operation=inner_acc_frozen, account=" + a1.getPkValue() + "}", sp.getCustomParams().toString());
        // The account parameter has to arrive as a Long, not just any value equal to the pk.
        assertEquals(Long.class, sp.getCustomParam("account").getClass());
    }

    @Test
    public void thawOpensThawPageForFrozenAccount() {
        FormHost host = list();
        host.getBillList().select(a1.getPkValue());
        host.invokeOperation("thaw");
        assertEquals(Arrays.asList("仅账户状态为冻结的单据才能解冻。"), host.getTipNotifications());

        host.getBillList().select(a2.getPkValue());
        host.invokeOperation("thaw");
        assertEquals(1, host.getShownForms().size());
        assertEquals("{frozentype=account_thaw, operation=inner_acc_thaw, account=" + a2.getPkValue() + "}",
                host.getShownForms().get(0).getCustomParams().toString());
    }

    @Test
    public void precloseDetailResultRunsCloseacc() {
        FormHost host = list();
        host.getBillList().select(a1.getPkValue());
        host.invokeOperation("preclose");
        FormShowParameter sp = host.getShownForms().get(0);
        assertEquals("ifm_inneracctclosedetail ifm " + ShowType.Modal, sp.getFormId() + " " + sp.getAppId() + " " + sp.getOpenStyle().getShowType());
        // A null result means the detail page was closed without data, so nothing runs.
        host.closedCallBack(sp, null);
        Map<String, Object> data = new HashMap<>();
        data.put("closereason", "moved");
        data.put("closedate", Timestamp.valueOf("2024-03-05 10:20:30"));
        // The map's values become closereason and closedate options of closeacc. The expected text
        // shows the close date written to seconds, without the trailing fraction that
        // Timestamp.toString adds.
        host.closedCallBack(sp, data);
        assertEquals(Arrays.asList("preclose", "closeaccmoved2024-03-05 10:20:30"), ran);
    }

    @Test
    public void listReloadsAfterAccountChangingOperations() {
        FormHost host = list();
        host.getBillList().select(a1.getPkValue());
        for (String op : new String[]{"unclose", "auth", "unauth", "preclose"}) {
            host.invokeOperation(op);
        }
        // Four operations give three refreshes, so one of the four leaves the list as it was.
        assertEquals(3, host.getBillList().getRefreshCount());
    }

    @Test
    public void relateBankAccountsPreselectsAndSavesTheChoice() {
        // B1 belongs to another company and B2 is a free normal account of org. B3 is closed, B4
        // gets related to a2 below, and B5 is tied to the inner account a3.
        DynamicObject b1 = rec("bd_accountbanks", "number", "B1", "company", rec("bos_org"), "acctstatus", "normal");
        DynamicObject b2 = rec("bd_accountbanks", "number", "B2", "company", org, "acctstatus", "normal");
        rec("bd_accountbanks", "number", "B3", "company", org, "acctstatus", "closed");
        DynamicObject b4 = rec("bd_accountbanks", "number", "B4", "company", org, "acctstatus", "normal");
        rec("bd_accountbanks", "number", "B5", "company", org, "inneracct", a3);
        a1.set("relationacc", rows(row("fbasedataid", b1)));
        DataStore.save(a1);
        a2.set("relationacc", rows(row("fbasedataid", b4)));
        DataStore.save(a2);

        FormHost host = list();
        host.getBillList().select(a1.getPkValue());
        host.invokeOperation("relationacc");
        ListShowParameter sp = (ListShowParameter) host.getShownForms().get(0);
        // The picker preselects what a1 is already related to.
        assertEquals(Arrays.asList(b1.getPkValue()), Arrays.asList(sp.getSelectedRows()));
        // Only B1 (already related to a1) and B2 are offered. B3 is closed, B4 is taken by a2 and
        // B5 belongs to a3.
        assertEquals(Arrays.asList("B1", "B2"), numbers(FormHost.listRecords(sp)));

        host.closedCallBack(sp, null);
        assertTrue(host.getSuccessNotifications().isEmpty());
        // Saving the new choice replaces the relation: B1 is dropped, and B4 is accepted even
        // though a2 already holds it.
        host.closedCallBack(sp, ListSelectedRowCollection.of(b2.getPkValue(), b4.getPkValue()));
        DynamicObject saved = DataStore.load("ifm_inneracct", a1.getPkValue());
        assertEquals(Arrays.asList("B2", "B4"), saved.getDynamicObjectCollection("relationacc").stream()
                .map(r -> r.getDynamicObject("fbasedataid").get("number")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("关联银行账户成功。"), host.getSuccessNotifications());
    }

    @Test
    public void changeAccountOpensAccountInChangeMode() {
        FormHost host = list();
        host.getBillList().select(a2.getPkValue());
        host.invokeOperation("changeacc");
        BaseShowParameter sp = (BaseShowParameter) host.getShownForms().get(0);
        // Change mode is signalled only by the fromchange custom parameter on an ordinary EDIT
        // page of the account.
        assertEquals("ifm_inneracct " + OperationStatus.EDIT + " " + a2.getPkValue() + " {fromchange=true}",
                sp.getFormId() + " " + sp.getStatus() + " " + sp.getPkId() + " " + sp.getCustomParams());
    }
}
