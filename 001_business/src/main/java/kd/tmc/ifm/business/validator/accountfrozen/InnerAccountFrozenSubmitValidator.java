/*
 * Checks frozen and thaw bills on submit by running checkForSubmit and then checkApplyDate on each
 * bill independently, so one bill can collect an error from each. checkForSubmit skips bills
 * without an account and stops if another saved or submitted bill exists on the same account.
 * Otherwise it applies the rule for the frozen type: an account freeze needs a normal account, an
 * account thaw needs a frozen one, and the amount types are compared against the available balance
 * or the total frozen amount. checkApplyDate requires the apply date to be no later than the
 * frozen end date when one is set.
 */
package kd.tmc.ifm.business.validator.accountfrozen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.helper.InnerAccountBalanceHelper;

public class InnerAccountFrozenSubmitValidator extends AbstractTmcBizOppValidator {

    private static final String TMC_IFM_BUSINESS = "tmc-ifm-business";

    /**
     * Same fields as the save validator plus latestaccountblance, although the amount check below
     * fetches the balance afresh.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("frozenenddate");
        selector.add("account");
        selector.add("account.number");
        selector.add("account.acctstatus");
        selector.add("settlecenter");
        selector.add("applydate");
        selector.add("auditdate");
        selector.add("frozentype");
        selector.add("frozenamount");
        selector.add("totalfrozenamount");
        selector.add("frozenstatus");
        selector.add("latestaccountblance");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkForSubmit(dataEntity);
            // This runs even when checkForSubmit reported an error, so errors from both checks are
            // reported together.
            checkApplyDate(dataEntity);
        }
    }

    private void checkApplyDate(ExtendedDataEntity extendedDataEntity) {
        DynamicObject accountFrozen = extendedDataEntity.getDataEntity();
        Date frozenEndDate = accountFrozen.getDate("frozenenddate");
        // A missing end date means no limit, so the check is skipped; equal dates pass because
        // only a strictly later apply date fails.
        if (EmptyUtil.isNoEmpty(frozenEndDate)
            && accountFrozen.getDate("applydate").after(frozenEndDate))
        {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("“申请日期”要小于等于“冻结结束日”。",
                "InnerAccountFrozenSubmitValidator_2", TMC_IFM_BUSINESS, new Object[0]));
        }
    }

    private void checkForSubmit(ExtendedDataEntity extendedDataEntity) {
        DynamicObject accountFrozen = extendedDataEntity.getDataEntity();
        // 冻结、解冻申请金额
        BigDecimal frozenAmount = accountFrozen.getBigDecimal("frozenamount");
        // 累计账户冻结金额
        BigDecimal totalFrozenAmount = accountFrozen.getBigDecimal("totalfrozenamount");
        DynamicObject innerAccount = accountFrozen.getDynamicObject("account");
        // Without an account this method reports nothing and returns; unlike the save validator,
        // no missing-account message is raised here.
        if (EmptyUtil.isEmpty(innerAccount)) {
            return;
        }
        // A pending bill on the same account ends the check before any type rule runs, so this
        // method adds at most one error per bill.
        if (isExistFrozeningBill(accountFrozen)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前所选“内部账户”已有未审核记录，请先审核。",
                "InnerAccountFrozenSubmitValidator_3", TMC_IFM_BUSINESS, new Object[0]));
            return;
        }
        // The status comes from the selected account as loaded through account.acctstatus.
        String acctStatus = innerAccount.getString("acctstatus");
        String frozenType = accountFrozen.getString("frozentype");
        // 冻结 、解冻类型标识
        InnerAccountFrozenTypeEnum frozenTypeEnum = InnerAccountFrozenTypeEnum.getByValue(frozenType);
        switch (frozenTypeEnum){
            case ACCOUNT_FROZEN://账户冻结：账户状态正常才能冻结
                if (!InnerAcctStatusEnum.isNormal(acctStatus)){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("仅账户状态为正常的“内部账户”才能提交账户冻结。",
                        "InnerAccountFrozenSubmitValidator_8", TMC_IFM_BUSINESS, new Object[0]));
                }
                break;
            case ACCOUNT_THAW://账户解冻： 状态冻结才能解冻
                if (!InnerAcctStatusEnum.isFrozen(acctStatus)){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("仅账户状态为冻结的“内部账户”才能提交账户解冻。",
                        "InnerAccountFrozenSubmitValidator_9", TMC_IFM_BUSINESS, new Object[0]));
                }
                break;
            // Unlike save, the amount freeze rule on submit does not reject a zero balance on its
            // own. With a zero balance and nothing frozen, the available amount is 0, so any
            // positive amount still fails the comparison below.
            case AMOUNT_FROZEN:
                if (frozenAmount.compareTo(BigDecimal.ZERO) == 0){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“金额”。",
                        "InnerAccountFrozenSubmitValidator_6", TMC_IFM_BUSINESS, new Object[0]));
                    break;
                }
                BigDecimal latestAccountBlance = InnerAccountBalanceHelper.getInnerAcctCurBalance(innerAccount.getLong("id"), new Date());
                // For example, a balance of 500 with 200 already frozen leaves 300: an amount of
                // 300 passes and 301 fails.
                BigDecimal avaiableAmount = latestAccountBlance.subtract(totalFrozenAmount);
                if (frozenAmount.compareTo(avaiableAmount) > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("“金额”必须小于等于所选账户的可冻结余额。",
                        "InnerAccountFrozenSubmitValidator_4", TMC_IFM_BUSINESS, new Object[0]));
                }
                break;
            case AMOUNT_THAW:
                // Only the bill's total frozen amount limits a thaw: with 200 frozen, a thaw of
                // 250 fails.
                if (frozenAmount.compareTo(totalFrozenAmount) > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("“金额”必须小于等于累计冻结金额。",
                        "InnerAccountFrozenSaveValidator_1", TMC_IFM_BUSINESS, new Object[0]));
                }
                break;
            // Any other frozen type has no submit rule.
            default:break;
        }
    }


    /**
     * 判断是否存在未审核的处理中的冻结、解冻单
     */
    private boolean isExistFrozeningBill(DynamicObject accountFrozen) {
        // 账户
        DynamicObject frozenAccountDo = accountFrozen.getDynamicObject("account");
        // 本单据编号
        String billNo = accountFrozen.getString("billno");
        // This id is only reached after checkForSubmit confirmed the account is present.
        Long accountId = frozenAccountDo.getLong("id");
        // 当前账户是否有保存、提交的冻结、解冻单
        QFilter qFilter = new QFilter("account", "=", accountId)
                .and("billstatus", "in", new String[]{BillStatusEnum.SAVE.getValue(),BillStatusEnum.SUBMIT.getValue()})
                .and("billno", "!=", billNo);
        // Same pending-bill filter as the save validator (this account, save or submit status, a
        // different bill number); only ids are fetched because only emptiness matters.
        DynamicObjectCollection pendingBills = QueryServiceHelper.query("ifm_accountfrozen", "id", new QFilter[]{qFilter});
        return EmptyUtil.isNoEmpty(pendingBills);
    }
}
