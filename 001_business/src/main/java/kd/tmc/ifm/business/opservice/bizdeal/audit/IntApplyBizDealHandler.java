/*
 * On audit of an interest apply deal, this handler accepts the source interest bill. It copies the
 * actual interest, the creditor as settlement center, the deal number and the cycle-loan flag onto
 * the bill and saves it. It then pushes an inner settlement payment bill and runs businessconfirm.
 * Bills carrying a bank check flag are also recorded in the chain's output for later handling.
 * dealIntApply in the unaudit service reverses this.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;
import kd.tmc.ifm.helper.BizDealHelper;

public class IntApplyBizDealHandler extends AbstractBusinessHandler {
	@Override
	public void doProcess(DynamicObject bizDeal, BusinessHandleParam param) {

		// 更新结息单
		Long sourceBillId = bizDeal.getLong("sourcebillid");
		DynamicObject intBill = TmcDataServiceHelper.loadSingle(sourceBillId, "ifm_interestbill");
		intBill.set("settlestatus", "accept");
		intBill.set("actualinstamt", bizDeal.getBigDecimal("actinterest"));
		intBill.set("settlecenter", bizDeal.getDynamicObject("creditor").getLong("id"));
		intBill.set("bizdealno", bizDeal.getString("billno"));
		intBill.set("iscycleloan", bizDeal.getBoolean("iscycleloan"));

		SaveServiceHelper.update(intBill);

		// 下推内部结算付款单
		BizDealHelper.pushInnerSettlePayBill(intBill);

		// 有银行对账标识的，记录到输出参数
		String bankCheckFlag = intBill.getString("bankcheckflag");
		if (EmptyUtil.isNoEmpty(bankCheckFlag)) {
			// The chain's out parameter must be a BizDealApplyOutParam, or this cast throws
			// ClassCastException.
			BizDealApplyOutParam outParam = (BizDealApplyOutParam) param.getOutParam();
			outParam.getPayBankCheckFlags().add(intBill.getString("bankcheckflag"));

			// The bill id is recorded only when a flag exists; the flag set drops duplicate flags,
			// but the id list keeps every id.
			outParam.getIntBillList().add(intBill.getLong("id"));
		}

		// 结息单执行业务交易确认操作
		TmcOperateServiceHelper.execOperate("businessconfirm", "ifm_interestbill",
				new Object[] { intBill.getLong("id") }, OperateOption.create());

	}

	@Override
	public boolean doFilter(DynamicObject bizBill, BusinessHandleParam param) {
		return InnerLoanAppliTypeEnum.isIntApply(bizBill.getString("applitype"));
	}

}
