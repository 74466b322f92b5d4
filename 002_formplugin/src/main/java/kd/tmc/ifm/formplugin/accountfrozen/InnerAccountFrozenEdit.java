/*
 * Sets up and maintains the edit form for inner-account freeze and thaw bills. When a bill opens,
 * it picks the settle center from the passed account or from the user's org. It then reads the
 * custom "operation" parameter to prefill the account, frozen type and dates and to lock fields.
 * Each time an account is set or an operation finishes, it reloads the account's current balance
 * and default currency. It also reloads the frozen total from the newest audited bill. Choosing a
 * settle center clears the account, and the account lookup only lists accounts under the chosen
 * settle center, so the settle center has to be set first.
 */
package kd.tmc.ifm.formplugin.accountfrozen;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;
import kd.tmc.ifm.helper.InnerAccountBalanceHelper;

/**
 * @description: 内部账户冻结、解冻单编辑页面插件
 */
public class InnerAccountFrozenEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Values of the "operation" custom parameter; beforeBindData switches on them to decide which
     * fields to prefill and which to lock.
     */
    private static final String ACCOUNT_FROZEN_THAW = "account_frozen_thaw";
    private static final String ACCOUNT_FROZEN_COPY = "account_frozen_copy";
    private static final String INNER_ACC_FROZEN = "inner_acc_frozen";
    private static final String INNER_ACC_THAW = "inner_acc_thaw";

    @Override
    public void registerListener(EventObject e) {
        ((BasedataEdit) this.getControl("account")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("settlecenter")).addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        IDataModel dataModel = this.getModel();
//        取打开的携带的参数
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        // The account passed by the opener: on a new bill it decides the settle center, and every
        // operation branch below writes it into the account field.
        Object accountParam = showParameter.getCustomParam("account");
        //        初始赋值结算中心
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            DynamicObject settleCenter;
            //        初始赋值区分内部账户发起的和列表发起的
            if (accountParam != null) {
                // Loads just the account's finorg, so the settle center agrees with the account
                // and the account lookup filter (finorg equals settle center) still accepts it.
                DynamicObject innerAccount = TmcDataServiceHelper.loadSingle(accountParam, "ifm_inneracct", "finorg");
                settleCenter = innerAccount.getDynamicObject("finorg");
            } else {
                // With no account passed, the settle center comes from the current user's org; if
                // none is found, the field stays empty.
                settleCenter = IfmSettleCenterHelper.getSettleFinByOrg(RequestContext.get().getOrgId());
            }
            if (EmptyUtil.isNoEmpty(settleCenter)) {
                dataModel.setValue("settlecenter", settleCenter);
            }
        }
        // Both values are computed by updateAcctcurBalance and setTotalFronzenAmount, so the user
        // can't edit them.
        this.getView().setEnable(false, "latestaccountblance");
        this.getView().setEnable(false, "totalfrozenamount");

//操作类型
        final String operation = showParameter.getCustomParam("operation");
//        冻结类型
        Object frozenTypeParam = showParameter.getCustomParam("frozentype");
//按操作类型分别处理
        if (EmptyUtil.isNoEmpty(operation)) {
            // A null, empty or unknown operation leaves the form as bound.
            switch (operation) {
       //单据按钮解冻
                case ACCOUNT_FROZEN_THAW:
                    dataModel.setValue("account", accountParam);
                    //解冻不能改冻结类型
                    this.setFieldNotEnable();
                    // Written after the account so the passed frozen type is the final value, even
                    // if the account change has already reset frozentype through checkFrozenType.
                    dataModel.setValue("frozentype", frozenTypeParam);
                    dataModel.setValue("frozenenddate", showParameter.getCustomParam("frozenenddate"));
                    break;
                    //复制
                case ACCOUNT_FROZEN_COPY:
                    // Copied figures are cleared so afterBindData recomputes them for the account
                    // instead of carrying over the source bill's values.
                    dataModel.setValue("latestaccountblance", null);
                    dataModel.setValue("totalfrozenamount", null);
                    dataModel.setValue("applydate", showParameter.getCustomParam("applydate"));
                    dataModel.setValue("frozenreason", showParameter.getCustomParam("frozenreason"));
                    dataModel.setValue("account", accountParam);
                    dataModel.setValue("frozentype", frozenTypeParam);
                    dataModel.setValue("frozenenddate", showParameter.getCustomParam("frozenenddate"));
                    break;
                    //单据按钮冻结
                case INNER_ACC_FROZEN:
                    // A freeze started from an account fixes the account and settle center but
                    // leaves the frozen type editable.
                    this.getView().setEnable(false, "account");
                    this.getView().setEnable(false, "settlecenter");
                    dataModel.setValue("account", accountParam);
                    dataModel.setValue("frozentype", frozenTypeParam);
                    break;
                // A thaw started from an account also locks the frozen type.
                case INNER_ACC_THAW:
                    this.getView().setEnable(false, "account");
                    this.getView().setEnable(false, "settlecenter");
                    this.getView().setEnable(false, "frozentype");
                    dataModel.setValue("account", accountParam);
                    dataModel.setValue("frozentype", frozenTypeParam);
                    break;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding, so the balance fields reflect whichever account was set in
        // beforeBindData or loaded with the bill.
        updateAcctcurBalance();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Recomputed after any operation, because the frozen total is read from stored audited
        // bills, which an operation may change.
        updateAcctcurBalance();
    }

    /**
     * 设置字段不可编辑
     *
     */
    private void setFieldNotEnable() {
        this.getView().setEnable(false, "settlecenter");
        this.getView().setEnable(false, "account");
        this.getView().setEnable(false, "frozentype");
        this.getView().setEnable(false, "frozenenddate");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String propName = e.getProperty().getName();
        // Read before the switch; in the account case it is already the new value.
        final DynamicObject innerAccount = (DynamicObject) this.getModel().getValue("account");

        switch (propName) {
            case "account":
                if (EmptyUtil.isNoEmpty(innerAccount)) {
                    //更新账户最新余额
                    this.updateAcctcurBalance();
                    //校验冻结类型，判断字段是否可编辑，默认值
                    this.checkFrozenType(innerAccount);
                    // The bill's scorg takes the account's org id.
                    getModel().setValue("scorg", innerAccount.getLong("org.id"));

                } else {
                    // A cleared account leaves no balance, currency or frozen total behind.
                    getModel().setValue("latestaccountblance", null);
                    getModel().setValue("currency", null);
                    getModel().setValue("totalfrozenamount", null);
                }
                break;
            case "settlecenter":
                // The account lookup is filtered by settle center, so the old account is dropped;
                // this setValue in turn runs the account branch and blanks the balance, currency
                // and frozen total.
                this.getModel().setValue("account", null);
                break;
            case "frozentype":
                // Handling the change here means the must-input rule also follows values set in
                // code, such as the default chosen by checkFrozenType.
                String frozenType = (String) e.getChangeSet()[0].getNewValue();
                //金额类型必录、全额类型不录
                TmcViewInputHelper.registerMustInput(this.getView(), InnerAccountFrozenTypeEnum.isAmountType(frozenType), "frozenamount");
                break;
            default:
                break;
        }

    }
    /**
     * @Description: 更新账户最新余额
     */
    private void updateAcctcurBalance() {
        DynamicObject innerAccount = (DynamicObject) this.getModel().getValue("account");
        if (EmptyUtil.isNoEmpty(innerAccount)) {
            // Balance is taken as of the current moment, not as of the bill's apply date.
            BigDecimal latestAmount = InnerAccountBalanceHelper.getInnerAcctCurBalance(innerAccount.getLong("id"), new Date());
            this.getModel().setValue("latestaccountblance", latestAmount);
            this.getModel().setValue("currency", innerAccount.getDynamicObject("currency_dflt"));
            this.setTotalFronzenAmount(innerAccount);
        }
    }

    /**
     * @param innerAccount 内部账户
     *                     内部账户当前冻结总额
     */
    private void setTotalFronzenAmount(DynamicObject innerAccount) {
        QFilter qFilter = new QFilter("account", "=", innerAccount.getLong("id"));
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Only the newest audited bill for the account is read (id descending, limit 1), and its
        // running total is used. With none, the total is zero.
        DynamicObjectCollection datas = QueryServiceHelper.query("ifm_accountfrozen", "totalfrozenamount", qFilter.toArray(), "id desc", 1);
        if (EmptyUtil.isNoEmpty(datas)) {
            this.getModel().setValue("totalfrozenamount", datas.get(0).getBigDecimal("totalfrozenamount"));
        } else {
            this.getModel().setValue("totalfrozenamount", BigDecimal.ZERO);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        // Routes lookups for the two fields registered in registerListener; any other field gets
        // no extra filter.
        String propertyName = args.getProperty().getName();
        switch (propertyName) {
            case "account":
                this.setAccountFilter(args);
                break;
            case "settlecenter":
                this.setSettleCenterFilter(args);
                break;
            default:
                break;
        }
    }

    /**
     * @Description: 账户过滤
     */
    private void setAccountFilter(BeforeF7SelectEvent args) {

        // Cancels the lookup unless the settle center passes the must-input check, which keeps the
        // settleCenter.getLong call below from running on an empty field.
        if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "settlecenter")) {
            args.setCancel(true);
            return;
        }

        DynamicObject settleCenter = (DynamicObject)this.getModel().getValue("settlecenter");
        QFilter qFilter = new QFilter("finorg", "=", settleCenter.getLong("id"));
        ((ListShowParameter) args.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * @param event 事件
     */
    private void setSettleCenterFilter(BeforeF7SelectEvent event) {
        // Settle centers that the current user is authorized for, under app ifm and entity
        // ifm_accountfrozen.
        Set<DynamicObject> settleCenters = SettleCenterHelper.getAuthorizedSettleCenters(
                "ifm", "ifm_accountfrozen", "47150e89000000ac");
        List<Long> settleCenterIdList = settleCenters.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        // Narrows them to enabled financial orgs whose type code is "1". For example, if A, B and
        // C are authorized and C is disabled, only A and B remain as keys in the map.
        Map<Object, DynamicObject> finOrgInfoMap = TmcDataServiceHelper.loadFromCache(
                "bd_finorginfo",
                new QFilter[]{
                        new QFilter("enable", "=", true),
                        new QFilter("finorgtype.type", "=", "1"),
                        new QFilter("id", "in", settleCenterIdList)
                });
        List<Object> centerFinOrgIds = finOrgInfoMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());

        QFilter qFilter = new QFilter("id", "in", centerFinOrgIds);
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * @param innerAccount 内部账户设置冻结类型值，以及是否可编辑
     */
    private void checkFrozenType(DynamicObject innerAccount) {
        if (EmptyUtil.isEmpty(innerAccount)) {
            return;
        }
        // A frozen account gets ACCOUNT_THAW with the field locked; any other status gets
        // ACCOUNT_FROZEN, left editable so the user can change it.
        boolean isFrozen = InnerAcctStatusEnum.isFrozen(innerAccount.getString("acctstatus"));
        if (isFrozen) {
            this.getModel().setValue("frozentype", InnerAccountFrozenTypeEnum.ACCOUNT_THAW.getValue());
        } else {
            this.getModel().setValue("frozentype", InnerAccountFrozenTypeEnum.ACCOUNT_FROZEN.getValue());
        }
        this.getView().setEnable(!isFrozen, "frozentype");
    }

}
