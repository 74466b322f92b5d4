/*
 * Reverses the audit of repayment bills. beforeProcess updates the cfm_interestbill linked to each
 * interest-paying loan entry through BizDealHelper.updateSrcBillInfo and deletes that interest
 * bill's inner settlement pay records. process deletes each repayment bill's own records and runs
 * cancelconfirm on it. beforeCommit writes back loan amounts and asynchronously deletes the pushed
 * payment data for the bills.
 */
package kd.tmc.ifm.business.opservice.repaymentbill;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.helper.BizDealHelper;
import kd.tmc.ifm.helper.IfmLoanWriteBackHelper;

public class IfmRepaymentUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // loans, e_ispayinst and e_loanbill feed the interest bill lookup in beforeProcess.
        selector.add("loans");
        selector.add("e_ispayinst");
        selector.add("e_loanbill");
        selector.add("datasource");
        selector.add("bankcheckflag");
        return selector;
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repay = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = repay.getDynamicObjectCollection("loans");
            for (DynamicObject entry : entrys) {
                // 付息标识
                boolean isPayInst = entry.getBoolean("e_ispayinst");
                if(isPayInst){
                    // The filter matches interest bills sourced from this entry's loan bill and
                    // tied to this repayment, the same link the audit service uses for
                    // ifm_interestbill.
                    QFilter intFilter = new QFilter("sourcebillid", "=",
                            entry.getDynamicObject("e_loanbill").getPkValue()).and(
                            new QFilter("repaymentid", "=", repay.getPkValue()));
                    // Only settlestatus and bankcheckflag are named for update. The returned
                    // interest bill is then the target of the record deletion.
                    DynamicObject intBill = BizDealHelper.updateSrcBillInfo("cfm_interestbill", "settlestatus,bankcheckflag", intFilter);
                    BizDealHelper.deleteInnerSettlePayRec(intBill, "ifm_transhandlebill");
                }
            }
        }
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject repayBill : dynamicObjects) {
            // The bill's own inner settlement records are deleted before cancelconfirm runs on it
            // by id.
            BizDealHelper.deleteInnerSettlePayRec(repayBill, "ifm_transhandlebill");

            TmcOperateServiceHelper.execOperate("cancelconfirm", "ifm_repaymentbill",
                new Object[]{ repayBill.getLong("id") }, OperateOption.create());
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject repayBill : dataEntities) {
            // 回写放款明细（已回款、未回款金额）
            IfmLoanWriteBackHelper.writeBack(repayBill);
        }
        //删除自动推付单
        deleteRecInfo(dataEntities);
    }

    /**
     * 删除自动推付单
     * @param dataEntities 当前单据数据
     */
    private void deleteRecInfo(DynamicObject[] dataEntities) {
        // Every bill in the batch is passed, not only those that passed the push check on audit.
        // The deletion itself is handed off to run asynchronously.
        Object[] ids = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        // 异步删除相关资金工作台推付数据
        BizDealHelper.asyncDelRecPayInfo(ids, true);
    }
}
