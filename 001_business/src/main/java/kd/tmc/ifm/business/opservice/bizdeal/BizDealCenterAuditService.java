/*
 * Audits business-deal center bills. Each bill is set to businessstatus B and passed through a
 * chain of seven apply-type handlers. The handlers share one BusinessHandleParam, whose
 * BizDealApplyOutParam gathers loan, repayment and interest bill lists and payment and receipt
 * bank check flags across the whole batch. afterProcess acts on those lists only when the CFM app
 * relation is set. It generates the downstream bills, pushes the successful ones asynchronously,
 * and then matches payments and receipts by bank check flag, so process must run first.
 */
package kd.tmc.ifm.business.opservice.bizdeal;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandlerChain;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.opservice.bizdeal.audit.BizDealApplyOutParam;
import kd.tmc.ifm.business.opservice.bizdeal.audit.ContractChangeApplyBizDealHandler;
import kd.tmc.ifm.business.opservice.bizdeal.audit.ExtendApplyBizDealHandler;
import kd.tmc.ifm.business.opservice.bizdeal.audit.FinApplyBizDealHandler;
import kd.tmc.ifm.business.opservice.bizdeal.audit.IntApplyBizDealHandler;
import kd.tmc.ifm.business.opservice.bizdeal.audit.LoanApplyBizDealHandler;
import kd.tmc.ifm.business.opservice.bizdeal.audit.LoanBillChangeApplyBizDealHandler;
import kd.tmc.ifm.business.opservice.bizdeal.audit.RepayApplyBizDealHandler;
import kd.tmc.ifm.helper.IfmBillCommonHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;

/**
 * 业务处理中心
 */
public class BizDealCenterAuditService extends AbstractTmcBizOppService {

    /**
     * This field is instance state shared by the handler chain and afterProcess. Its out-param
     * keeps collecting results for every bill in the batch until afterProcess reads them.
     */
    protected final BusinessHandleParam handleParam = new BusinessHandleParam(null, new BizDealApplyOutParam());

    private BusinessHandlerChain handlerChain = null;

    public BizDealCenterAuditService() {
        // Handlers run in the order they are added, all against the same handleParam.
        this.handlerChain = new BusinessHandlerChain().setHandleParam(handleParam);
        this.handlerChain.addHandler(new FinApplyBizDealHandler())
                .addHandler(new ExtendApplyBizDealHandler())
                .addHandler(new LoanApplyBizDealHandler())
                .addHandler(new RepayApplyBizDealHandler())
                .addHandler(new IntApplyBizDealHandler())
                .addHandler(new ContractChangeApplyBizDealHandler())
                .addHandler(new LoanBillChangeApplyBizDealHandler());
    }

    /**
     * The base selector is extended with the bill fields that must be loaded before the bills are
     * handed to the handler chain.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("businessstatus");
        selector.add("applitype");
        selector.add("sourcebillno");
        selector.add("sourcebillid");
        selector.add("iscallint");
        selector.add("creditor");
        selector.add("contractbillno");
        selector.add("contractamt");
        selector.add("amount");
        selector.add("iscycleloan");
        selector.add("repayaccount");
        selector.add("accountbank");
        selector.add("actinterest");
        selector.add("gcontract");
        selector.add("gratio");
        selector.add("gamount");
        selector.add("gexchrate");
        selector.add("gcomment");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bizDealBill : dataEntities) {
            // The status is set before the chain runs, so every handler sees the bill as B.
            bizDealBill.set("businessstatus", "B");
            handlerChain.doProcess(bizDealBill);
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Without the CFM relation, the whole downstream block is skipped, even though the
        // handlers have already filled the out-param lists.
        if(IfmBillCommonHelper.isRelateAppSet(TmcAppEnum.CFM.getValue())){
            BizDealApplyOutParam outParam =  (BizDealApplyOutParam)handleParam.getOutParam();
            // One result variable is reused across the three generation steps. Each push uses only
            // the success ids of the operation just run, so bills that failed to generate are
            // never pushed.
            OperationResult result = null;
            if (EmptyUtil.isNoEmpty(outParam.getLoanBillList())) {

                // Generates receipt bills for the collected loan bills, then pushes only the loan
                // bills that succeeded.
                result = TmcOperateServiceHelper
                        .execOperate("genrecbill", "cfm_loanbill", outParam.getLoanBillList().toArray(), OperateOption.create(), true);
                // 成功单据异步推送收付款
                IfmConsistencyServiceHelper.asyncPush("loanBill_autoPush", "loanBillPushRecService",
                        result.getSuccessPkIds());
            }
            // Runs the cfm_repaymentbill save-and-push operation for the collected repayment
            // bills, then pushes the successful ids through the repayment push service.
            if (EmptyUtil.isNoEmpty(outParam.getRepayBillList())) {
                result = TmcOperateServiceHelper.execOperate("caspaysaveandpush", "cfm_repaymentbill",
                        outParam.getRepayBillList().toArray(), OperateOption.create(), true);
                // 成功单据异步推送收付款
                IfmConsistencyServiceHelper.asyncPush("repayment_autoPushPay", "rePaymenBillPushPayService",
                        result.getSuccessPkIds());
            }
            if (EmptyUtil.isNoEmpty(outParam.getIntBillList())) {
                // 利息单生成付款单
                result = TmcOperateServiceHelper.execOperate("genpaybill", "cfm_interestbill", outParam.getIntBillList().toArray(), OperateOption.create(), true);
                // 成功单据异步推送收付款
                IfmConsistencyServiceHelper.asyncPush("intBill_asyncPushPay", "interestBillPushPayService",
                        result.getSuccessPkIds());
            }
            // Bank-check-flag matching runs after the loan, repayment and interest operations, so
            // any bills those operations create exist before matching.
            if (EmptyUtil.isNoEmpty(outParam.getPayBankCheckFlags())) {
                // 匹配执行付款
                TransDetailHelper.matchPayBillByBankCheckFlag(outParam.getPayBankCheckFlags());
            }
            if (EmptyUtil.isNoEmpty(outParam.getRecBankCheckFlags())) {
                // 匹配执行收款
                TransDetailHelper.matchRecBillByBankCheckFlag(outParam.getRecBankCheckFlags());
            }

        }
    }
}
