/*
 * On audit of a deal whose applitype is an extension apply, this handler accepts the source
 * extension bill, records the deal's bill number on it, saves it, and runs businessconfirm. It is
 * the reverse of dealExtendApply in the unaudit service, which runs cancelconfirm and sets SUBMIT.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;

public class ExtendApplyBizDealHandler extends AbstractBusinessHandler {

	@Override
	public void doProcess(DynamicObject bizDealBill, BusinessHandleParam param) {

		Long sourceBillId = bizDealBill.getLong("sourcebillid");

		DynamicObject extendBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "ifm_contractextendbill");

		// 展期单的结算状态改为“同意”
		extendBill.set("settlestatus", "accept");
		extendBill.set("bizdealno", bizDealBill.getString("billno"));
		// Saved before businessconfirm because the operation receives only the bill id, so the
		// accepted status and bizdealno must already be stored.
		SaveServiceHelper.update(extendBill);

		// 展期单执行业务交易确认操作
		TmcOperateServiceHelper.execOperate("businessconfirm", "ifm_contractextendbill",
				new Object[] { sourceBillId }, OperateOption.create());

	}

	@Override
	public boolean doFilter(DynamicObject bizBill, BusinessHandleParam param) {
		return InnerLoanAppliTypeEnum.isExtendApply(bizBill.getString("applitype"));
	}

}
