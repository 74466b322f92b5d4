/*
 * Confirms a loan application from a business-confirmation bill. It loads the source loan bill
 * and, for cash-related loans with no external source id, pushes a receipt transfer bill. It
 * records any receipt bank-check flag in the shared output parameter, stamps the loan bill with
 * the creditor, bill number, cycle flag and repayment account, and saves it. It then snapshots the
 * loan bill into a change-history record and replaces its credit-use rows with the confirmation
 * bill's rows. Finally it saves and confirms the credit use and runs the loan bill's
 * business-confirm operation.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import java.io.IOException;
import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;

/**
 * @Description 借款申请业务确认处理handler
 */
public class LoanApplyBizDealHandler extends AbstractBusinessHandler {

    private static final Log logger = LogFactory.getLog(LoanApplyBizDealHandler.class);

    @Override
    public boolean doFilter(DynamicObject bizdealbill, BusinessHandleParam param) {
        // The handler chain runs doProcess only when this returns true, so only bills whose
        // application type is a loan application reach it.
        return InnerLoanAppliTypeEnum.isLoanApply(bizdealbill.getString("applitype"));
    }

    @Override
    public void doProcess(DynamicObject bizdealbill, BusinessHandleParam param) {
        Long loanBillId = bizdealbill.getLong("sourcebillid");
        DynamicObject loanBill = BusinessDataServiceHelper.loadSingle(loanBillId, "ifm_loanbill");
		// The push happens only when isrelcash is true and eassrcid is empty; otherwise no receipt
		// transfer bill is created here.
		if (loanBill.getBoolean("isrelcash") && EmptyUtil.isEmpty(loanBill.getString("eassrcid"))) {
			TmcOperateServiceHelper.execOperate("push2rectransbill", "ifm_loanbill", new Object[] { loanBillId },
					OperateOption.create());
		}
		// The query runs after the push, so a receipt transfer bill created just above can be
		// found by the loan bill id.
		DynamicObject recTransBill = QueryServiceHelper.queryOne("ifm_rectransbill", "bankcheckflag",
				new QFilter[] { new QFilter("sourcebillid", "=", loanBillId) });
		if (EmptyUtil.isNoEmpty(recTransBill)) {
			loanBill.set("bankcheckflag", recTransBill.getString("bankcheckflag"));
			// The cast requires the chain to supply a BizDealApplyOutParam, or it fails with a
			// ClassCastException.
			BizDealApplyOutParam outParam = (BizDealApplyOutParam) param.getOutParam();
			// The flag and the loan id are appended together, so the same index in both lists
			// refers to the same loan bill.
			outParam.getRecBankCheckFlags().add(recTransBill.getString("bankcheckflag"));
			outParam.getLoanBillList().add(loanBillId);
		}
		
        // 更新借款单结算
        loanBill.set("settlestatus", "accept");
        // The confirmation bill must have a creditor, or getLong is called on null.
        loanBill.set("settlecenter", bizdealbill.getDynamicObject("creditor").getLong("id"));
        loanBill.set("bizdealno", bizdealbill.getString("billno"));
        loanBill.set("iscycleloan", bizdealbill.getBoolean("iscycleloan"));
        DynamicObject repayAcct = bizdealbill.getDynamicObject("repayaccount");
		if (EmptyUtil.isEmpty(repayAcct)) // 还款账户为空时改用 accountbank
			repayAcct = bizdealbill.getDynamicObject("accountbank");
		// If both repayaccount and accountbank are empty, 0 is stored.
		loanBill.set("repayacctbank", repayAcct != null ? repayAcct.getLong("id") : 0);
        // The settlement fields are persisted before the credit step, which keeps working on this
        // same in-memory object.
        SaveServiceHelper.update(loanBill);
        // 处理授信信息
        dealLoanApplyGContract(bizdealbill, loanBill);

        // 业务确认
        TmcOperateServiceHelper.execOperate("businessconfirm", "ifm_loanbill",
                new Object[]{loanBill.getLong("id")}, OperateOption.create());

    }

    /**
     * 保存借款单的授信历史记录，再将业务对账单上的授信使用信息复制到借款单上，并保存授信使用，更新占用信息
     * @param bizdealbill 业务对账单
     * @param loanBill 借款单
     */
    private void dealLoanApplyGContract(DynamicObject bizdealbill, DynamicObject loanBill) {

        // 保存授信历史记录
        // 将借款单序列化为Base64字符串并压缩，保存至历史记录内
        DynamicObject historyObj = TmcDataServiceHelper.newDynamicObject("fcs_changehistory");
        // The history record is keyed by the loan bill's primary key plus its entity name.
        historyObj.set("bizid", loanBill.getPkValue());
        historyObj.set("bizentity", "ifm_loanbill");
        // 设置授信信息
        GuaranteeUseHelper.setGContractInfo(loanBill, loanBill.getLong("id"));
        // 赋值 序列化再压缩
        String serialize = SerializationUtils.serializeToBase64(loanBill);
        // The Base64 snapshot is gzip-compressed as UTF-8. An IOException is logged and rethrown
        // as KDBizException, which stops processing before the history is saved or the credit rows
        // are touched.
        try {
            historyObj.set("billinfo_tag", GzipUtils.compress(serialize, "UTF-8"));
        } catch (IOException e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
        SaveServiceHelper.save(new DynamicObject[]{historyObj});

        // The snapshot is taken before this clear, so it holds the rows that are now being
        // replaced. Clearing first makes the copy a replacement, not a merge.
        loanBill.getDynamicObjectCollection("entry_gcontract").clear();
        copyGContract(bizdealbill, loanBill);
        // 调用保存校验授信使用
        GuaranteeUseHelper.saveGuaranteeUse(new DynamicObject[]{loanBill}, new String[]{});
        // 调用确认，更新占用
        GuaranteeUseHelper.confirmGuaranteeUse(Collections.singletonList(loanBill.getLong("id")));
    }

    /**
     * 将业务对账单上的授信使用信息复制到借款单上
     * @param bizdealbill 业务对账单
     * @param loanBill 借款单
     */
    private void copyGContract(DynamicObject bizdealbill, DynamicObject loanBill) {
        // Copies five fields per credit row. If the confirmation bill has no rows, the loan bill
        // is left with none before the guarantee save.
        DynamicObjectCollection gcontractEntries = bizdealbill.getDynamicObjectCollection("entry_gcontract");
        for (DynamicObject gcontract : gcontractEntries) {
            DynamicObject loanBillGContract = loanBill.getDynamicObjectCollection("entry_gcontract").addNew();
            loanBillGContract.set("gcontract", gcontract.get("gcontract"));
            loanBillGContract.set("gratio", gcontract.get("gratio"));
            loanBillGContract.set("gamount", gcontract.get("gamount"));
            loanBillGContract.set("gexchrate", gcontract.get("gexchrate"));
            loanBillGContract.set("gcomment", gcontract.get("gcomment"));
        }
    }
}
