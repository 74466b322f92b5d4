/*
 * On audit of a financing apply deal, this handler pushes the deal to a loan contract, copies its
 * guarantee rows, and assigns a code-rule number. It then submits the contract, saves guarantee
 * usage, and audits it. If submit fails it throws the first validation message. If audit fails it
 * unsubmits and deletes the contracts, then throws. On success it records the contract number and
 * amount on the deal and marks the loan apply with businessstatus "4", and the unaudit service's
 * dealFinApply reverses all of these steps.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;

public class FinApplyBizDealHandler extends AbstractBusinessHandler {

	private static final String LOANAPPLYSTATUS_DONE = "4";

	@Override
	public void doProcess(DynamicObject bizBill, BusinessHandleParam param) {

		// 下推生成合同单
		DynamicObject[] loanContractArr = TmcBotpHelper.push(bizBill, "ifm_loancontractbill");
		// A push that yields no contract ends the handler without error, leaving the deal and loan
		// apply unchanged.
		if (loanContractArr.length == 0) {
			return;
		}

		// 复制占提额信息
		copyGContract(bizBill, loanContractArr[0]);

		// The number comes from the contract code rule, keyed by the first contract's org id as a
		// string.
		String contractBillNo = CodeRuleServiceHelper.readNumber("ifm_loancontractbill", loanContractArr[0],
				loanContractArr[0].getDynamicObject("org").getPkValue().toString());
		loanContractArr[0].set("billno", contractBillNo);

		OperateOption operateOption = OperateOption.create();
		// 忽略提示信息
		operateOption.setVariableValue("ignorewarning", "true");
		OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", "ifm_loancontractbill",
				loanContractArr, operateOption);
		// Only successfully submitted ids are audited and, on audit failure, unsubmitted and
		// deleted.
		Object[] idArr = submitResult.getSuccessPkIds().toArray();
		if (submitResult.isSuccess()) {

			// Guarantee usage is saved only after submit succeeds, before the audit result is
			// known.
			GuaranteeUseHelper.saveGuaranteeUse(loanContractArr, new String[0]);

			// 审核合同单
			OperationResult auditResult = TmcOperateServiceHelper.execOperate("audit", "ifm_loancontractbill", idArr,
					operateOption);

			if (!auditResult.isSuccess()) {
				// 合同审核失败后回滚到创建页面
				TmcOperateServiceHelper.execOperate("unsubmit", "ifm_loancontractbill", idArr, operateOption);
				TmcOperateServiceHelper.execOperate("delete", "ifm_loancontractbill", idArr, operateOption);
				// The message is the first error of the first validation failure; joining a single
				// string yields that string unchanged.
				throw new KDBizException(String.join(";",
						auditResult.getValidateResult().getValidateErrors().get(0)
								.getAllErrorInfo().get(0).getMessage()));
			}
			bizBill.set("contractbillno", contractBillNo);
			// The contract amount on the deal is taken from the deal's own amount field.
			bizBill.set("contractamt", bizBill.getBigDecimal("amount"));

			// 更新融资申请的执行状态
			DynamicObject loanApply = TmcDataServiceHelper.loadSingle(bizBill.getLong("sourcebillid"),
					"cfm_loan_apply", "businessstatus");
			if (loanApply != null) {
				loanApply.set("businessstatus", LOANAPPLYSTATUS_DONE);
				SaveServiceHelper.update(loanApply);
			}
		} else {
			throw new KDBizException(String.join(";",
					submitResult.getValidateResult().getValidateErrors().get(0)
							.getAllErrorInfo().get(0).getMessage()));
		}

	}

	/**
	 * Appends one contract guarantee row per deal row, copying the contract, ratio, amount,
	 * exchange rate and comment; existing target rows are kept.
	 */
	private void copyGContract(DynamicObject bizDeal, DynamicObject targetBill) {
		for (DynamicObject guaranteeUse : bizDeal.getDynamicObjectCollection("entry_gcontract")) {
			DynamicObject newRow = targetBill.getDynamicObjectCollection("entry_gcontract").addNew();
			newRow.set("gcontract", guaranteeUse.get("gcontract"));
			newRow.set("gratio", guaranteeUse.get("gratio"));
			newRow.set("gamount", guaranteeUse.get("gamount"));
			newRow.set("gexchrate", guaranteeUse.get("gexchrate"));
			newRow.set("gcomment", guaranteeUse.get("gcomment"));
		}
	}

	@Override
	public boolean doFilter(DynamicObject bizBill, BusinessHandleParam param) {
		return InnerLoanAppliTypeEnum.isFinApply(bizBill.getString("applitype"));
	}

}
