/*
 * List plugin for inner accounts ("ifm_inneracct"). It limits the list, its filter columns and the
 * finorg lookups to financial organizations of type "1" that the user is authorized for. When the
 * list is opened as an F7 picker from a voucher, it instead shows only normal accounts of the
 * voucher's organization. Binding and most toolbar clicks first run a settlement-center
 * authorization check that throws if the user has none. Freeze and thaw are checked against the
 * account status before the freeze page opens. After preclose, relationacc and changeacc succeed,
 * follow-up forms open, and the close callbacks of two of them either invoke closeacc or save the
 * new bank-account relations.
 */
package kd.tmc.ifm.formplugin.inneracct;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.UseStatusEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;

/**
 *
 * {@link InnerAcctList }
 * 内部账户列表
 */
public class InnerAcctList extends AbstractTmcDataBaseList {

    /**
     * Action id that ties the bank-account picker opened in showRelationAcctDetail to the matching
     * branch in closedCallBack.
     */
    private static final String UPDATE_RELATION_BANK_ACCOUNTS = "update_relation_bank_accounts";

    private static final String TBL_FROZEN = "tblfrozen";

    private static final String TBL_THAW = "tblthaw";

    /**
     * Custom-parameter key under which the freeze page receives INNER_ACC_FROZEN or
     * INNER_ACC_THAW.
     */
    private static final String OPERATION = "operation";

    private static final String INNER_ACC_FROZEN = "inner_acc_frozen";

    private static final String INNER_ACC_THAW = "inner_acc_thaw";

    private static final String TMC_IFM_FORMPLUGIN = "tmc-ifm-formplugin";

    private static final String ACCT_STATUS = "frozen";

    /**
     * Fields loaded for the freeze and thaw checks; only acctstatus is read.
     */
    private static final String SELECT_PROPERTIES = "id,acctstatus";


    /**
     * Clears the default values of the company-name and finorg-name common filters, and defaults
     * the status filter to NORMAL, so the list opens showing normal accounts only.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilter.getFieldName();
            if ("company.name".equals(fieldName) || "finorg.name".equals(fieldName)) {
                commonFilter.setDefaultValue("");
            } else if ("acctstatus".equals(fieldName)) {
                commonFilter.setDefaultValue(InnerAcctStatusEnum.NORMAL.getValue());
            }
        }
    }

    /**
     * Every toolbar item except "tblclose" runs the authorization check; because checkAuth throws,
     * a failed check stops the click before it goes any further.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (!Objects.equals(itemKey, "tblclose")) {
            this.checkAuth();
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // When the list is opened as the F7 picker, the authorization check is skipped, so voucher
        // lookups work without settlement-center rights.
        if (!"bos_listf7".equals(this.getView().getFormShowParameter().getFormId())) {
            this.checkAuth();
        }

        BillList billList = this.getControl("billlistap");
        billList.setOrderBy("open_date desc");
        // The finorg or voucher filter is applied on each bind, after the sort order is set.
        filterByFInOrg();
    }

    // 内部账户.列表
    private void filterByFInOrg() {
        // In F7 mode only the voucher-based filter applies. Otherwise the list is narrowed to all
        // authorized financial organizations, but only when the user has not picked a finorg.id
        // value in the filter container; a picked value is left to the container's own filter.
        if ("bos_listf7".equals(this.getView().getFormShowParameter().getFormId())) {
            filterByVoucher();
        } else {
            FilterContainer filterContainer = this.getControl("filtercontainerap");
            Object finOrgId = filterContainer.getSelectedValues().get("finorg.id");
            if (finOrgId == null) {
                // The IDs come from bd_finorginfo records that match getFinOrgFilter, meaning type
                // "1" and an org the user is authorized for.
                List<Long> finOrgIdList = Stream.of(TmcDataServiceHelper.load("bd_finorginfo", "id", this.getFinOrgFilter())).map((d) -> {
                    return (Long)d.getPkValue();
                }).collect(Collectors.toList());
                QFilter qFilter = new QFilter("finorg", "in", finOrgIdList);
                BillList billList = this.getControl("billlistap");
                billList.setFilter(qFilter);
            }
        }
    }

    /**
     * Acts only when the picker's parent is "gl_voucher" and the voucher has an org; in every
     * other case no list filter is set here.
     */
    private void filterByVoucher() {
        IFormView view = this.getView();
        String parentFormId = view.getFormShowParameter().getParentFormId();
        if ("gl_voucher".equals(parentFormId)) {
            // The parent voucher's view is fetched without its plugins, just to read its "org"
            // value.
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            Object org = parentView.getModel().getValue("org");
            if (org != null) {
                Object orgId = ((DynamicObject)org).getPkValue();
                DynamicObject[] finorgs = TmcDataServiceHelper.load("bd_finorginfo", "id", new QFilter[]{new QFilter("org", "=", orgId), new QFilter("finorgtype.type", "=", "1")});
                BillList billList = this.getControl("billlistap");
                // Both branches below keep the NORMAL-status condition. For example, if the
                // voucher org owns two type-"1" finorgs, the list shows normal accounts of those
                // two; if it owns none, the list falls back to accounts whose openorg is the
                // voucher org.
                QFilter filter = new QFilter("acctstatus", "=", InnerAcctStatusEnum.NORMAL.getValue());
                if (EmptyUtil.isNoEmpty(finorgs)) {
                    Set<Object> finIds = Arrays.stream(finorgs).map((o) -> {
                        return o.getPkValue();
                    }).collect(Collectors.toSet());
                    filter.and(new QFilter("finorg", "in", finIds));
                    billList.setFilter(filter);
                } else {
                    filter.and(new QFilter("openorg", "=", orgId));
                    billList.setFilter(filter);
                }
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // "tblopenacct" does not open an account directly; it opens a new inner-account
        // application in a main-window tab.
        if (StringUtils.equals("tblopenacct", itemKey)) {
            BillShowParameter showPara = new BillShowParameter();
            showPara.setFormId("ifm_inneracctapply");
            showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showPara.setStatus(OperationStatus.ADDNEW);
            this.getView().showForm(showPara);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The bank-account picker returned. A null result, which happens when the picker closed
        // without a choice, leaves the relations unchanged; otherwise the relationacc collection
        // is replaced with exactly the returned accounts and saved through the "save" operation.
        if (Objects.equals(evt.getActionId(), UPDATE_RELATION_BANK_ACCOUNTS)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)evt.getReturnData();
            if (returnData == null) {
                return;
            }

            Object[] relationAccIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            DynamicObject[] load = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter("id", "in", relationAccIds).toArray());
            BillList list = this.getControl("billlistap");
            // The list selection is read again here, so it must still be on the account the picker
            // was opened for; the first selected row is used.
            Object primaryKeyValue = list.getSelectedRows().get(0).getPrimaryKeyValue();
            DynamicObject innerAcct = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "ifm_inneracct");
            DynamicObjectCollection dynamicObjectCollection = TmcDataServiceHelper.generateMultiPropValue(innerAcct, "relationacc", load);
            innerAcct.set("relationacc", dynamicObjectCollection);
            TmcOperateServiceHelper.execOperate("save", "ifm_inneracct", new DynamicObject[]{innerAcct}, OperateOption.create());
            this.getView().showSuccessNotification(ResManager.loadKDString("关联银行账户成功。", "InnerAcctList_9", TMC_IFM_FORMPLUGIN, new Object[0]));
        } else if (Objects.equals(evt.getActionId(), "close_inner_account")) {
            Map<String, Object> data = (Map)evt.getReturnData();
            if (data != null) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("closereason", (String)data.get("closereason"));
                option.setVariableValue("closedate", DateUtils.formatString((Date)data.get("closedate"), "yyyy-MM-dd HH:mm:ss"));
                this.getView().invokeOperation("closeacc", option);
            }
        }

    }

    /**
     * Returns normally when the user has at least one authorized settlement center for this app
     * and entity. Otherwise it always throws, and the message depends on whether any
     * settlement-center setting is started.
     */
    private void checkAuth() {
        String appId = this.getView().getFormShowParameter().getAppId();
        // 当前用户有权限的结算中心
        Set<DynamicObject> authSettleCenters = SettleCenterHelper.getAuthorizedSettleCenters(appId, "ifm_inneracct", "47150e89000000ac");
        if (authSettleCenters.size() <= 0) {
            QFilter[] filters = new QFilter[]{new QFilter("usestatus", "=", UseStatusEnum.STARTED.getValue())};
            // ifm_settcentersetting : 结算中心配置;usestatus : 启用状态
            if (TmcDataServiceHelper.exists("ifm_settcentersetting", filters)) {
                // Centers exist but none are granted to this user, so the message is about missing
                // permission rather than the centers being disabled.
                throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{ResManager.loadKDString("内部账户查询为内部金融机构专用功能，你未被授予该功能操作权限。", "InnerAcctList_0", TMC_IFM_FORMPLUGIN, new Object[0])});
            }

            throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{ResManager.loadKDString("结算中心未启用", "InnerAcctList_4", TMC_IFM_FORMPLUGIN, new Object[0])});
        }

    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Any filter column on a "finorg." field also gets the type and authorization conditions,
        // so its selectable values match the list restriction.
        super.filterColumnSetFilter(args);
        CommonFilterColumn filterCol = (CommonFilterColumn)args.getSource();
        if (StringUtils.startsWith(filterCol.getFieldName(), "finorg.")) {
            args.getQFilters().addAll(Arrays.asList(this.getFinOrgFilter()));
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The same finorg restriction applies to the F7 popups opened from the filter container.
        if (StringUtils.startsWith(fieldName, "finorg.")) {
            args.getQfilters().addAll(Arrays.asList(this.getFinOrgFilter()));
        }

    }

    /**
     * In F7 mode only the type-"1" condition applies. Otherwise the result also holds "org in" the
     * bank orgs the user is authorized for in this app and entity.
     */
    private QFilter[] getFinOrgFilter() {
        QFilter finOrgTypeFilter = new QFilter("finorgtype.type", "=", "1");
        if ("bos_listf7".equals(this.getView().getFormShowParameter().getFormId())) {
            return new QFilter[]{finOrgTypeFilter};
        } else {
            String entityId = ((BillList)this.getControl("billlistap")).getEntityId();
            // The entity ID is cached on the page the first time the list reports it, and read
            // back from the cache when the list returns null, so later calls still get an
            // authorization scope.
            if (entityId != null) {
                this.getPageCache().put("entityId", entityId);
            } else {
                entityId = this.getPageCache().get("entityId");
            }

            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> authIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, entityId, "47150e89000000ac");
            QFilter finOrgFilter = new QFilter("org", "in", authIdList);
            return new QFilter[]{finOrgTypeFilter, finOrgFilter};
        }
    }

    /**
     * Only successful operations trigger follow-ups. "preclose" opens the close dialog, whose
     * callback runs "closeacc"; "unclose", "auth" and "unauth" reload the list; "relationacc"
     * opens the bank-account picker; "changeacc" opens the account card for editing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            switch (operateKey) {
                case "preclose":
                    this.showInnerAccountCloseDetail();
                    break;
                case "unclose":
                case "auth":
                case "unauth":
                    BillList billList = this.getControl("billlistap");
                    billList.refreshData();
                    break;
                case "relationacc":
                    this.showRelationAcctDetail();
                    break;
                case "changeacc":
                    this.showInnerAcctBill();
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Freeze and thaw are intercepted before they run so the account status can be checked and
        // the freeze page opened with the right type.
        switch (operateKey) {
            case "thaw":
                this.beforeThawOp(args);
                break;
            case "frozen":
                this.beforeFrozenOp(args);
                break;
            default:
                break;
        }

    }

    // 关联银行帐户
    private void showRelationAcctDetail() {
        // Reads the first selected row, so a selection is required. It opens a multi-select
        // bd_accountbanks list with the current relations preselected and its filter built from
        // the account and those relations, and the selection is handled in closedCallBack.
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(new Object[]{primaryKeyValue},
            "ifm_inneracct");
        DynamicObject innerAccount = objectDynamicObjectMap.get(primaryKeyValue);
        // Each relationacc entry holds the linked bank account under "fbasedataid"; its primary
        // key is taken as the account ID.
        Long[] currRelBankAccounts = innerAccount.getDynamicObjectCollection("relationacc").stream().map((d) -> {
            return (Long) d.getDynamicObject("fbasedataid").getPkValue();
        }).toArray(Long[]::new);
        ListShowParameter sp = ShowFormHelper.createShowListForm("bd_accountbanks", true);
        sp.setSelectedRows(currRelBankAccounts);
        sp.setCloseCallBack(new CloseCallBack(this, UPDATE_RELATION_BANK_ACCOUNTS));
        ListFilterParameter lfp = new ListFilterParameter();
        // Long[] currRelBankAccounts 变成个列表
        lfp.setFilter(FilterBankAccountsUtil.getBankAccountsFilter(innerAccount, Arrays.asList(currRelBankAccounts)));
        sp.setListFilterParameter(lfp);
        this.getView().showForm(sp);
    }

    // 预关闭
    private void showInnerAccountCloseDetail() {
        // The close-detail form opens as a modal dialog, and its result comes back through the
        // "close_inner_account" callback.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setAppId("ifm");
        parameter.setFormId("ifm_inneracctclosedetail");
        parameter.setCloseCallBack(new CloseCallBack(this, "close_inner_account"));
        this.getView().showForm(parameter);
    }

    // 变更账户
    private void showInnerAcctBill() {
        // Opens the selected account card in EDIT status in a new tab, with the custom parameter
        // "fromchange" set to "true".
        Long selectedId = this.getSelectedId();
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("ifm_inneracct");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(selectedId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getCustomParams().put("fromchange", "true");
        this.getView().showForm(parameter);
    }

    // 冻结
    private void beforeFrozenOp(BeforeDoOperationEventArgs args) {
        // Only a missing selection cancels the operation here. An account whose status is not
        // normal just gets a tip, and a normal account opens the freeze page with ACCOUNT_FROZEN.
        Long selectedId = this.getSelectedId();
        if (selectedId == null) {
            args.setCancel(true);
        } else {
            DynamicObject innerAcct = BusinessDataServiceHelper.loadSingleFromCache(selectedId, "ifm_inneracct", SELECT_PROPERTIES);
            if (!InnerAcctStatusEnum.isNormal(innerAcct.getString("acctstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅账户状态为正常的单据才能冻结。", "InnerAcctList_6", TMC_IFM_FORMPLUGIN, new Object[0]));
            } else {
                this.showInnerAccountFrozenPage(selectedId, InnerAccountFrozenTypeEnum.ACCOUNT_FROZEN, INNER_ACC_FROZEN);
            }

        }
    }

    // 解冻
    private void beforeThawOp(BeforeDoOperationEventArgs args) {
        // Mirrors beforeFrozenOp: the account must be in frozen status, and the same freeze page
        // opens with ACCOUNT_THAW and INNER_ACC_THAW.
        Long selectedId = this.getSelectedId();
        if (selectedId == null) {
            args.setCancel(true);
        } else {
            DynamicObject innerAcct = BusinessDataServiceHelper.loadSingleFromCache(selectedId, "ifm_inneracct", SELECT_PROPERTIES);
            if (!InnerAcctStatusEnum.isFrozen(innerAcct.getString("acctstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅账户状态为冻结的单据才能解冻。", "InnerAcctList_7", TMC_IFM_FORMPLUGIN, new Object[0]));
            } else {
                this.showInnerAccountFrozenPage(selectedId, InnerAccountFrozenTypeEnum.ACCOUNT_THAW, INNER_ACC_THAW);
            }

        }
    }

    /**
     * Opens a new "ifm_accountfrozen" bill in a main-window tab, passing the freeze type, the
     * operation code and the inner account ID as custom parameters.
     */
    private void showInnerAccountFrozenPage(Long innerAcctId, InnerAccountFrozenTypeEnum frozenTypeEnum, String opration) {
        BillShowParameter showPara = new BillShowParameter();
        showPara.setCustomParam("frozentype", frozenTypeEnum.getValue());
        showPara.setCustomParam(OPERATION, opration);
        showPara.setFormId("ifm_accountfrozen");
        showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showPara.setCustomParam("account", innerAcctId);
        showPara.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(showPara);
    }
}
