/*
 * Handles audit of repayment bills in two stages. process finds, for each loan entry flagged as
 * paying interest, the ifm_interestbill linked to that entry's loan bill and this repayment, and
 * passes its id with the bill's data source to BizDealHelper.genBatchIntBill. beforeCommit runs
 * businessconfirm and the loan write-back per bill. It then pushes the qualifying bills to
 * transaction handling and queues an asynchronous consistency push for them.
 */
package kd.tmc.ifm.business.opservice.repaymentbill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.BizDealHelper;
import kd.tmc.ifm.helper.IfmLoanWriteBackHelper;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;

public class IfmRepaymentAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // loans, e_ispayinst and e_loanbill feed the interest bill lookup in process, and
        // datasource is passed on to genBatchIntBill.
        selector.add("loans");
        selector.add("e_ispayinst");
        selector.add("e_loanbill");
        selector.add("datasource");
        selector.add("bankcheckflag");
        selector.add("isrelcash");
        selector.add("eassrcid");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        //先查询一下是否有结息单据，有的话就回写结息单据
        for (DynamicObject repay : dataEntities) {
            DynamicObjectCollection entrys = repay.getDynamicObjectCollection("loans");
            for (DynamicObject entry : entrys) {
                // 付息标识
                boolean isPayInst = entry.getBoolean("e_ispayinst");
                if(isPayInst){
                    QFilter instFilter = new QFilter("sourcebillid", "=",
                            entry.getDynamicObject("e_loanbill").getPkValue()).and(
                                    new QFilter("repaymentid", "=", repay.getPkValue()));
                    // A limit of -1 with no ordering asks for every matching key, but only the
                    // first is used. With no match, the entry is skipped without error.
                    List<Object> intBillIds = QueryServiceHelper.queryPrimaryKeys("ifm_interestbill", instFilter.toArray(), null, -1);
                    if(EmptyUtil.isEmpty(intBillIds)){
                        continue;
                    }
                    // The full bill is loaded only to read its id back. The literal "1" and the
                    // data source are passed through unchanged.
                    DynamicObject intBill = BusinessDataServiceHelper.loadSingle(intBillIds.get(0), "ifm_interestbill");
                    BizDealHelper.genBatchIntBill(intBill.getLong("id"),"1",repay.getString("datasource"));
                }
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject repayBill : dataEntities) {
            // Confirmation runs as a separate operation on each bill by id, before that bill's
            // loan details are written back.
            TmcOperateServiceHelper.execOperate("businessconfirm", "ifm_repaymentbill",
                new Object[]{ repayBill.getLong("id") }, OperateOption.create());
            // 回写放款明细（已回款、未回款金额）
            IfmLoanWriteBackHelper.writeBack(repayBill);
        }
        //处理自动推付单
        pushPayInfo(dataEntities);
    }

    /**
     * 处理自动推付单
     * @param dataEntities
     */
    private void pushPayInfo(DynamicObject[] dataEntities) {
        // Only bills that BizDealHelper.isCanPush2IfmBill accepts are collected. When none
        // qualify, neither the push nor the async call is made.
        List<Object> autoPushBillIds = Arrays.stream(dataEntities)
                .filter(BizDealHelper::isCanPush2IfmBill)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        if(EmptyUtil.isNoEmpty(autoPushBillIds)){
            // 推付
            TmcOperateServiceHelper.execOperate("push2transhandle", "ifm_repaymentbill", autoPushBillIds.toArray(), OperateOption.create());
            // 异步处理ifm付款相关信息
            IfmConsistencyServiceHelper.asyncPush("repayment_autoPushPay", "rePaymenBillPushPayService", autoPushBillIds);
        }
    }
}
