/*
 * On audit of a deal whose applitype is a contract change apply, this handler loads the source
 * cfm_contract_apply and marks it bizstatus "2" and billstatus AUDIT. It saves the apply, then
 * passes it to the cfm contractApplyService updateContract call. doFilter limits the handler to
 * that applitype.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;

public class ContractChangeApplyBizDealHandler extends AbstractBusinessHandler {

	@Override
	public void doProcess(DynamicObject bizBill, BusinessHandleParam param) {
		Long sourceBillId = bizBill.getLong("sourcebillid");

		DynamicObject contractApply = TmcDataServiceHelper.loadSingle(sourceBillId, "cfm_contract_apply");
		contractApply.set("bizstatus", "2");
		contractApply.set("billstatus", BillStatusEnum.AUDIT.getValue());
		SaveServiceHelper.update(contractApply);
		// The apply is wrapped in a DynamicObject array inside the Object array, so the service
		// receives the whole array as one argument.
		DispatchServiceHelper.invokeBizService("tmc", "cfm", "contractApplyService", "updateContract",
				new Object[] { new DynamicObject[] { contractApply } });

	}

	@Override
	public boolean doFilter(DynamicObject bizBill, BusinessHandleParam param) {
		return InnerLoanAppliTypeEnum.isContractChangeApply(bizBill.getString("applitype"));
	}

}
