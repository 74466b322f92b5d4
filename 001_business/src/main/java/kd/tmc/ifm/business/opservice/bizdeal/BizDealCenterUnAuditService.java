/*
 * Reverses the settlement-center handling of business deal bills when they are unaudited. process
 * sets each deal's businessstatus back to UNDEAL, then branches on applitype to a routine that
 * finds the source bill by sourcebillid. That routine cancels the source bill's confirmation,
 * restores its settlement or business status, and removes the push links and receipt or payment
 * records that audit created. getSelector adds the deal fields these routines read or clear, so
 * they are loaded on the entities passed to process. A deal whose applitype matches no case only
 * gets its status reset.
 */
package kd.tmc.ifm.business.opservice.bizdeal;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BizDealStatusEnum;
import kd.tmc.ifm.enums.SettleCenterStatusEnum;
import kd.tmc.ifm.helper.BizDealHelper;

public class BizDealCenterUnAuditService extends AbstractTmcBizOppService {

	private static final Log logger = LogFactory.getLog(BizDealCenterUnAuditService.class);

	/**
	 * Written to the loan apply's businessstatus in dealFinApply and to the change apply's
	 * bizstatus in dealLoanBillApply; the financing audit handler sets the loan apply to "4"
	 * instead.
	 */
	private static final String LOANAPPLYSTATUS_HANDLING = "2";

	@Override
	public List<String> getSelector() {
		// The parent's selector list is extended in place with the deal fields that the routines
		// below read (applitype, sourcebillid) or set (businessstatus, contractbillno,
		// contractamt).
		List<String> selector = super.getSelector();
		selector.add("businessstatus");
		selector.add("applitype");
		selector.add("sourcebillid");
		selector.add("contractbillno");
		selector.add("iscallint");
		selector.add("contractamt");

		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject bizDyn : dataEntities) {

			// Set before the switch, so every deal ends as UNDEAL whatever its type, including
			// types with no case.
			bizDyn.set("businessstatus", BizDealStatusEnum.UNDEAL.getValue());

			String appliType = bizDyn.getString("applitype");
			logger.info("BizDealCenterUnAudit appliType:" + appliType);

			// Built once from the deal's sourcebillid and shared by the routines that load their
			// source bill by filter; the extension routine uses the id directly.
			QFilter qFilter = new QFilter("id", "=", bizDyn.getLong("sourcebillid"));
			switch (appliType) {
			case "fin_apply":
				dealFinApply(bizDyn, qFilter);
				break;
			case "extend_apply":
				dealExtendApply(bizDyn);
				break;
			case "loan_apply":
				dealLoanApply(bizDyn, qFilter);
				break;
			case "repay_apply":
				dealRepayApply(bizDyn, qFilter);
				break;
			case "int_apply":
				dealIntApply(bizDyn, qFilter);
				break;
			case "loan_change_apply":
				dealLoanBillApply(qFilter);
				break;

			default:
				break;
			}

		}

	}

	/**
	 * Runs cancelconfirm on the extension bill first and only then loads it, so the loaded copy
	 * already reflects that operation and the following save does not overwrite it with stale
	 * data.
	 */
	private void dealExtendApply(DynamicObject bizDyn) {

		long sourceBillId = bizDyn.getLong("sourcebillid");

		// 接受取消确认
		TmcOperateServiceHelper.execOperate("cancelconfirm", "ifm_contractextendbill",
				new Object[] { sourceBillId }, OperateOption.create());

		// 展期单更新状态
		DynamicObject extendBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "ifm_contractextendbill");
		// Puts the extension bill back to the SUBMIT settlement status, the same state
		// dealIntApply restores for interest bills.
		extendBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());

		SaveServiceHelper.save(new DynamicObject[] { extendBill });

	}

	/**
	 * Loads the interest bill with only id, settlestatus and bankcheckflag, cancels its
	 * confirmation, then sets SUBMIT and saves. It then drops the push link between this deal and
	 * the source bill and queues removal of related receipt and payment records, passing true as
	 * the repayment routine does, while the loan routine passes false.
	 */
	private void dealIntApply(DynamicObject bizDyn, QFilter qFilter) {

		DynamicObject intBill = BusinessDataServiceHelper.loadSingle("ifm_interestbill",
				"id,settlestatus,bankcheckflag", qFilter.toArray());
		// The bill was loaded before this operation, so the save below writes SUBMIT over whatever
		// settlestatus the operation leaves.
		TmcOperateServiceHelper.execOperate("cancelconfirm", "ifm_interestbill",
				new Object[] { intBill.getLong("id") }, OperateOption.create());

		// 利息回写状态
		intBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
		SaveServiceHelper.save(new DynamicObject[] { intBill });

		// 删除下推关联关系
		TmcBotpHelper.deleteRation("ifm_interestbill", bizDyn.getLong("id"), bizDyn.getLong("sourcebillid"));

		// 已拒绝的利息结息单，清除可能的，可能关联的流水、付款、收款信息
		BizDealHelper.asyncDelRecPayInfo(new Object[] { intBill.getPkValue() }, true);
	}

	/**
	 * Loads the repayment with its loans entries and cancels its confirmation through
	 * writeBackContractInfo. For each entry flagged e_ispayinst it hides the interest bills
	 * generated for that repayment and loan, deletes their inner settlement records, and unlinks
	 * them from the loan. Finally it removes the deal's own push link and queues cleanup of the
	 * repayment's receipt and payment records.
	 */
	private void dealRepayApply(DynamicObject bizDyn, QFilter qFilter) {

		// 更新还款单
		DynamicObject repayBill = BizDealHelper.updateSrcBillInfo("cfm_repaymentbill",
				"settlestatus,billno,bankcheckflag,id,loans,loans.e_ispayinst,loans.e_loanbill", qFilter);

		// 源单反向确认
		writeBackContractInfo(repayBill, "ifm_repaymentbill");

		// 下推生成的内部结算付款单改为隐藏
		// 删除付款单对应的流水单、回单信息
		String billno = repayBill.getString("billno");

		logger.info("repay begin deleteInnerSettlePayRec:" + billno);
		DynamicObjectCollection entrys = repayBill.getDynamicObjectCollection("loans");

		for (DynamicObject repayEntry : entrys) {
			boolean ispayinst = repayEntry.getBoolean("e_ispayinst");
			if (ispayinst) {
				logger.info("repay: isPayInst" + billno + ispayinst);
				DynamicObject loanBill = repayEntry.getDynamicObject("e_loanbill");
				// 生成的利息结算付款单
				QFilter instFilter = new QFilter("repaymentid", "=", repayBill.getPkValue())
						.and(new QFilter("sourcebillid", "=", loanBill.getPkValue()));
				// The filter requires both this repayment and this entry's loan. Example:
				// repayment R with entries for loans L1 (flagged) and L2 (not flagged) touches
				// only interest bills whose repaymentid is R and whose sourcebillid is L1.
				DynamicObject[] intBills = BusinessDataServiceHelper.load("ifm_interestbill",
						"id,settlestatus,bankcheckflag,billno", instFilter.toArray());

				for (DynamicObject intBill : intBills) {
					// Each interest bill is saved as HIDE on its own before its settlement records
					// are deleted.
					intBill.set("settlestatus", SettleCenterStatusEnum.HIDE.getValue());
					// 利息单的状态改为隐藏
					SaveServiceHelper.save(new DynamicObject[] { intBill });

					logger.info("repay:" + billno + "instBill begin deleteInnerSettlePayRec:"
							+ intBill.getString("billno"));
					BizDealHelper.deleteInnerSettlePayRec(intBill, "ifm_transhandlebill");

					// 删除隐藏利息单和源单的关联关系
					TmcBotpHelper.deleteRation("ifm_interestbill", loanBill.getLong("id"), intBill.getLong("id"));

					logger.info("repay:" + billno + "instBill end deleteInnerSettlePayRec:"
							+ intBill.getString("billno"));
				}

			}
		}

		// 删除下推关联关系
		TmcBotpHelper.deleteRation("ifm_repaymentbill", bizDyn.getLong("id"), bizDyn.getLong("sourcebillid"));

		// 已拒绝的还款单，清除可能的，可能关联的流水、收款信息
		BizDealHelper.asyncDelRecPayInfo(new Object[] { repayBill.getPkValue() }, true);

		logger.info("repay end deleteInnerSettlePayRec:" + billno);
	}

	/**
	 * Updates the loan bill, cancels its confirmation and releases its guarantee usage, then
	 * reloads the whole ifm_loanbill so the guarantee entries below start from the state after
	 * those steps. If a change-history version exists, guarantee rows are rebuilt from it. The
	 * push link is then removed and cleanup is queued with false.
	 */
	private void dealLoanApply(DynamicObject bizDeal, QFilter qFilter) {

		// 更新提款单
		DynamicObject loanBill = BizDealHelper.updateSrcBillInfo("cfm_loanbill", "settlestatus,drawtype,bankcheckflag",
				qFilter);

		// 源单反向确认
		writeBackContractInfo(loanBill, "ifm_loanbill");
		// 取消占提额
		GuaranteeUseHelper.cancelGuaranteeUse(Collections.singletonList(loanBill.getLong("id")));
		// 获取最新提款单
		loanBill = BusinessDataServiceHelper.loadSingle(loanBill.getPkValue(), "ifm_loanbill");

		// 还原上一版抵押担保占提额
		QFilter lastVersionQFilter = new QFilter("bizid", "=", loanBill.getPkValue());
		// Matching on bizentity too keeps history rows of other entities that share the same bizid
		// out of the result.
		lastVersionQFilter.and("bizentity", "=", "ifm_loanbill");
		DynamicObject lastVersionObj = TmcDataServiceHelper.loadSingle("fcs_changehistory", "billinfo_tag",
				lastVersionQFilter.toArray());
		// With no stored version, the guarantee usage released above stays released.
		if (EmptyUtil.isNoEmpty(lastVersionObj)) {
			DynamicObject lastVersionLoanBill = BillChangeHistoryHelper.deserializeBillInfo(lastVersionObj);
			// Cleared first so the rows copied from the last version replace the current ones
			// instead of being appended to them.
			loanBill.getDynamicObjectCollection("entry_gcontract").clear();
			GuaranteeUseHelper.copyGContractInfo(loanBill, lastVersionLoanBill);
			// Deleting the history row after restoring it means a later unaudit of the same loan
			// bill finds no version and skips this block.
			DeleteServiceHelper.delete("fcs_changehistory", lastVersionQFilter.toArray());
			GuaranteeUseHelper.saveGuaranteeUse(new DynamicObject[] { loanBill }, new String[0]);
		}

		// 删除下推关联关系
		TmcBotpHelper.deleteRation("ifm_loanbill", bizDeal.getLong("id"), bizDeal.getLong("sourcebillid"));

		// 已拒绝的提款单，清除可能的，可能关联的流水、收款信息
		BizDealHelper.asyncDelRecPayInfo(new Object[] { loanBill.getPkValue() }, false);

	}

	/**
	 * Undoes FinApplyBizDealHandler's audit. It deletes the loan contracts that BOTP tracking
	 * lists as targets of this deal, sets the loan apply back to the handling status, and clears
	 * the contract number and amount that the handler wrote on the deal.
	 */
	private void dealFinApply(DynamicObject bizDeal, QFilter qFilter) {

		// 下游处理：删除合同单
		Map<String, HashSet<Long>> targetMap = BFTrackerServiceHelper
				.findTargetBills(bizDeal.getDataEntityType().getName(), new Long[] { bizDeal.getLong("id") });

		// When tracking returns no contract target, nothing is deleted and the routine continues
		// with the loan apply.
		if (targetMap.size() != 0 && targetMap.get("ifm_loancontractbill") != null) {
			HashSet<Long> contractIdSet = targetMap.get("ifm_loancontractbill");
			TmcOperateServiceHelper.execOperate("delete", "ifm_loancontractbill", contractIdSet.toArray(),
					OperateOption.create());
		}

		// 修改融资申请的执行状态
		DynamicObject loanApply = BusinessDataServiceHelper.loadSingle("cfm_loan_apply", "businessstatus",
				qFilter.toArray());
		// A missing loan apply is skipped, and the deal fields are still cleared below.
		if (loanApply != null) {
			loanApply.set("businessstatus", LOANAPPLYSTATUS_HANDLING);
			SaveServiceHelper.update(loanApply);
		}

		bizDeal.set("contractbillno", null);
		bizDeal.set("contractamt", null);

	}

	/**
	 * 源单反向确认
	 * 
	 * @param billDyn 源单
	 * @param entityName 源单实体标识
	 */
	private void writeBackContractInfo(DynamicObject billDyn, String entityName) {
		// The comefrom variable marks this cancelconfirm as coming from bizdealbill; both the
		// repayment and loan routines go through here.
		OperateOption option = OperateOption.create();
		option.setVariableValue("comefrom", "bizdealbill");
		// 源单反向确认
		TmcOperateServiceHelper.execOperate("cancelconfirm", entityName, new Object[] { billDyn.getLong("id") },
				option);
	}

	/**
	 * Loads the loan change apply by the deal's source id and resets its bizstatus, settlestatus
	 * and confirmstatus, then saves it. The saved bill is then passed to the cfm
	 * LoanBillApplyService writeBackLoanBill call, wrapped so that the array is one argument.
	 */
	private void dealLoanBillApply(QFilter qFilter) {
		DynamicObject applyBill = TmcDataServiceHelper.loadSingle("cfm_apply_loanbill", qFilter.toArray());
		// 回写变更申请单状态->处理中
		applyBill.set("bizstatus", LOANAPPLYSTATUS_HANDLING);
		applyBill.set("settlestatus", "submit");
		applyBill.set("confirmstatus", "waitconfirm");
		SaveServiceHelper.update(applyBill);
		// 回滚原提款单可操作状态及交易金额
		DispatchServiceHelper.invokeBizService("tmc", "cfm", "LoanBillApplyService", "writeBackLoanBill", new Object[] {new DynamicObject[] {applyBill}});
	}

}
