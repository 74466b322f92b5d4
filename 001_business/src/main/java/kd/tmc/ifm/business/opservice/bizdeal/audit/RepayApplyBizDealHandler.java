/*
 * Confirms a repayment application. It loads the source repayment bill, stamps it with the
 * creditor, bill number and cycle flag, saves it, and pushes an inner settlement pay bill. A
 * non-empty bank-check flag is recorded in the shared output parameter. For each loan row flagged
 * for interest payment, it finds the interest bills tied to this repayment and that loan. Each one
 * is stamped, saved, has a batch interest bill generated, and is linked to the loan bill. Last,
 * the repayment bill's business-confirm operation runs.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;
import kd.tmc.ifm.helper.BizDealHelper;

/**
 * @Description 还款申请业务对账审核
 * 
 */
public class RepayApplyBizDealHandler extends AbstractBusinessHandler {
    
    
    private static final Log logger = LogFactory.getLog(RepayApplyBizDealHandler.class);

	@Override
	public boolean doFilter(DynamicObject bizdealbill, BusinessHandleParam param) {
		return InnerLoanAppliTypeEnum.isRepayApply(bizdealbill.getString("applitype"));
	}

	@Override
	public void doProcess(DynamicObject bizdealbill, BusinessHandleParam param) {
		Long repayBillId = bizdealbill.getLong("sourcebillid");
        DynamicObject repay = BusinessDataServiceHelper.loadSingle(repayBillId, "ifm_repaymentbill");
        // 更新还款单结算信息
        repay.set("settlestatus", "accept");
        // The confirmation bill must have a creditor, or getLong is called on null.
        repay.set("settlecenter", bizdealbill.getDynamicObject("creditor").getLong("id"));
        repay.set("bizdealno", bizdealbill.getString("billno"));
        repay.set("iscycleloan", bizdealbill.getBoolean("iscycleloan"));
        SaveServiceHelper.update(repay);
        
        // 推送内部结算信息
        String billno = repay.getString("billno");
        // The bill number is logged around the push so a failed push can be traced to its
        // repayment bill.
        logger.info("repay  begin pushInnerSettlePayBill:"+billno);
        BizDealHelper.pushInnerSettlePayBill(repay);
        logger.info("repay  end pushInnerSettlePayBill:"+billno);
        String bankCheckFlag = repay.getString("bankcheckflag");
		// Empty flags are skipped. When a flag is present, it and the repayment id are appended
		// together, so their list indexes line up.
		if(EmptyUtil.isNoEmpty(bankCheckFlag)) {
			BizDealApplyOutParam outParam = (BizDealApplyOutParam) param.getOutParam();
			outParam.getPayBankCheckFlags().add(bankCheckFlag);
			outParam.getRepayBillList().add(repay.getLong("id"));
		}
		
        DynamicObjectCollection entrys = repay.getDynamicObjectCollection("loans");
        for (DynamicObject repayEntry : entrys) {
            // Only rows with e_ispayinst true take part; interest bills of other rows are left
            // unchanged.
            boolean ispayinst = repayEntry.getBoolean("e_ispayinst");
            logger.info("repay: isPayInst"+billno+ispayinst);
            if (ispayinst) {
                DynamicObject loanBill = repayEntry.getDynamicObject("e_loanbill");
                // Matches interest bills by both the repayment id and the loan id, so bills for
                // other loans in the same repayment are excluded.
                QFilter instFilter = new QFilter("repaymentid", "=", repay.getPkValue())
                        .and(new QFilter("sourcebillid", "=", loanBill.getPkValue()));
                // Keys are looked up on cfm_interestbill, and the rows are then loaded with the
                // ifm_interestbill entity type.
                List<Object> intBillIds = QueryServiceHelper
                        .queryPrimaryKeys("cfm_interestbill", instFilter.toArray(), null, -1);
                if (EmptyUtil.isNoEmpty(intBillIds)) {
                    DynamicObject[] intBills = BusinessDataServiceHelper.load(intBillIds.toArray(),
                            MetadataServiceHelper.getDataEntityType("ifm_interestbill"));
                    
                    // For each interest bill, the order is: stamp and save, then generate the
                    // batch bill from its id, then save the loan-to-interest relation.
                    for (DynamicObject intBill : intBills) {
                        // 更新利息单结算信息
                        intBill.set("settlestatus", "accept");
                        intBill.set("settlecenter", bizdealbill.getDynamicObject("creditor").getLong("id"));
                        intBill.set("iscycleloan", bizdealbill.getBoolean("iscycleloan"));
                        intBill.set("bizdealno", bizdealbill.getString("billno"));
                        SaveServiceHelper.update(intBill);
                        
                        // 根据利息单生成批量利息单
                        BizDealHelper.genBatchIntBill(intBill.getLong("id"), "1", "cfm");

						// 增加利息单，和借款单的关联关系
                        TmcBotpHelper.saveRelation("ifm_loanbill", loanBill.getLong("id"), "ifm_interestbill", intBill.getLong("id") );
                    }
                }
            }
        }
        
        // 业务确认
        TmcOperateServiceHelper.execOperate("businessconfirm", "ifm_repaymentbill",
                new Object[]{repay.getLong("id")}, OperateOption.create());
	}

}
