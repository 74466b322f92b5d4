/*
 * Confirms a loan change application. It loads the cfm_apply_loanbill record named by the
 * confirmation bill's source id and marks it with business status "4", settle status accept and
 * confirm status yetconfirm. It saves the record, then passes it to the cfm LoanBillApplyService
 * updateLoanBill service.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;

/**
 * @Description 借款变更申请审核处理器
 * 
 */
public class LoanBillChangeApplyBizDealHandler extends AbstractBusinessHandler {

	@Override
	public boolean doFilter(DynamicObject bizdealbill, BusinessHandleParam param) {
		return InnerLoanAppliTypeEnum.isLoanChangeApply(bizdealbill.getString("applitype"));
	}

	@Override
	public void doProcess(DynamicObject bizdealbill, BusinessHandleParam param) {
		Long loanBillId = bizdealbill.getLong("sourcebillid");
		DynamicObject loanBill = TmcDataServiceHelper.loadSingle(loanBillId, "cfm_apply_loanbill");
        // These three statuses are saved before the remote service is called, so the service
        // receives the bill already in its confirmed state.
        loanBill.set("bizstatus", "4");
		loanBill.set("settlestatus", "accept");
        loanBill.set("confirmstatus", "yetconfirm");
        SaveServiceHelper.update(loanBill);
        DispatchServiceHelper.invokeBizService("tmc", "cfm", "LoanBillApplyService", "updateLoanBill",
                new Object[] { new DynamicObject[] { loanBill } });
	}

}
