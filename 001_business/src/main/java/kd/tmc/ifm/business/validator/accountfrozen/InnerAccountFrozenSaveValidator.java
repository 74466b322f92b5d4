/*
 * Checks frozen and thaw bills before save and reports failures through addErrorMessage rather
 * than by throwing. validate first runs the amount rules chosen by the bill's frozen type. Only
 * when those pass does it query for other saved or submitted bills on the same inner account. An
 * amount freeze must be nonzero and must fit within the account's latest balance minus the bill's
 * total frozen amount, and an amount thaw may not exceed that total.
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
import kd.tmc.ifm.helper.InnerAccountBalanceHelper;

/**
 * 内部账户冻结/解冻业务单保存校验
 *
 */
public  class InnerAccountFrozenSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Resource project passed to ResManager.loadKDString with each message key.
     */
    private static final String TMC_IFM_BUSINESS = "tmc-ifm-business";

    /**
     * Fields loaded onto each bill before validate runs; the account's number and status are
     * loaded along with the account reference.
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

        return selector;
    }
    
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Short-circuit order: a bill that already failed an amount rule gets no pending-bill
            // query, so each bill collects at most one error here.
            if (checkFrozenAmountForSave(dataEntity))
                checkAccountFrozenRecordsForSave(dataEntity);
        }
    }

    /**
     * 金额冻结、金额解冻，检验金额
     */
    private boolean checkFrozenAmountForSave(ExtendedDataEntity extendedDataEntity) {
        DynamicObject accountFrozen = extendedDataEntity.getDataEntity();
        // An empty bill returns false without an error, which also skips the pending-bill check.
        if (EmptyUtil.isEmpty(accountFrozen))
            return false;
        // 账户
        DynamicObject innerAccount = accountFrozen.getDynamicObject("account");
        // A missing account is reported here, and returning false keeps the pending-bill query,
        // which reads the account id, from running.
        if (EmptyUtil.isEmpty(innerAccount)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择“内部账户”。",
                    "InnerAccountFrozenSaveValidator_3", TMC_IFM_BUSINESS, new Object[0]));
            return false;
        }
        BigDecimal frozenAmount = accountFrozen.getBigDecimal("frozenamount");
        // 累计冻结金额
        BigDecimal totalFrozenAmount = accountFrozen.getBigDecimal("totalfrozenamount");
        String frozenType = accountFrozen.getString("frozentype");
        // 冻结 、解冻类型标识
        InnerAccountFrozenTypeEnum frozenTypeEnum = InnerAccountFrozenTypeEnum.getByValue(frozenType);
        //可冻结余额:最新余额-累计冻结金额
        switch (frozenTypeEnum){
            case AMOUNT_FROZEN:
                // compareTo ignores scale, so 0 and 0.00 are both rejected as an unfilled amount.
                if (frozenAmount.compareTo(BigDecimal.ZERO) == 0){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“金额”。",
                            "InnerAccountFrozenSaveValidator_6", TMC_IFM_BUSINESS, new Object[0]));
                    return false;
                }
                // 取账户最新余额
                BigDecimal latestAccountBlance = InnerAccountBalanceHelper.getInnerAcctCurBalance(innerAccount.getLong("id"), new Date());
                // The balance is read as of the current time, and a zero balance stops the bill
                // before the available amount is worked out.
                if (latestAccountBlance.compareTo(BigDecimal.ZERO) == 0){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("“账户最新余额”为0或空时，不允许保存金额冻结和金额解冻单据。",
                            "InnerAccountFrozenSaveValidator_7", TMC_IFM_BUSINESS, new Object[0]));
                    return false;
                }
                // The available amount is the latest balance minus what is already frozen; for
                // example, a balance of 1000 with 300 already frozen gives 700.
                BigDecimal avaiableAmount = latestAccountBlance.subtract(totalFrozenAmount);
                // Equal amounts pass: with 700 available, freezing 700 is allowed and 700.01 is
                // rejected.
                if (frozenAmount.compareTo(avaiableAmount) > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("“金额”必须小于等于所选账户的可冻结余额。",
                            "InnerAccountFrozenSaveValidator_0", TMC_IFM_BUSINESS, new Object[0]));
                    return false;
                }
                break;
            case AMOUNT_THAW:
                // A thaw can release at most what is frozen, and the balance is not consulted:
                // with 300 frozen, 300 passes and 350 fails.
                if (frozenAmount.compareTo(totalFrozenAmount) > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("“金额”必须小于等于累计冻结金额。",
                            "InnerAccountFrozenSaveValidator_1", TMC_IFM_BUSINESS, new Object[0]));
                    return false;
                }
                break;
            // Account freeze and account thaw types have no amount rule on save.
            default:break;
        }
        return true;
    }


    /**
     * 保存校验，存在未审核的相关单据
     */
    private void checkAccountFrozenRecordsForSave(ExtendedDataEntity extendedDataEntity) {
        DynamicObject accountFrozen = extendedDataEntity.getDataEntity();
        // 存在未审核的记录
        if (isExistFrozeningBill(accountFrozen)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前所选“内部账户”已有未审核记录，请先审核。",
                    "InnerAccountFrozenSubmitValidator_3", TMC_IFM_BUSINESS, new Object[0]));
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
        // This id is read without a null check; it is only reached after checkFrozenAmountForSave
        // confirmed the account is present.
        Long accountId = frozenAccountDo.getLong("id");
        // 当前账户是否有保存、提交的冻结、解冻单
        QFilter qFilter = new QFilter("account", "=", accountId)
                .and("billstatus", "in", new String[]{BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()})
                .and("billno", "!=", billNo);
        // Any bill on the same account still in save or submit status counts as pending unless it
        // has this bill's own number, so an already saved bill can be saved again.
        DynamicObjectCollection pendingBills = QueryServiceHelper.query("ifm_accountfrozen", "id,billno", new QFilter[]{qFilter});
        return EmptyUtil.isNoEmpty(pendingBills);
    }
}
