/*
 * Runs after an acceptance bill is audited. It gives each bill its business status from its
 * transaction type: paid for an inner transfer, accepted for any other type. It then pushes all of
 * the bills to financial transaction bills.
 */
package kd.tmc.ifm.business.opservice.payacceptancebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifm.enums.PayAcceptBizStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;

/**
 * 承兑申请单：审核后服务类
 */
public class PayAcceptanceAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the two fields that process reads, so they are loaded on the bills it receives.
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("transtype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 先清空业务状态，再按交易类型重新设置
        for (DynamicObject data : dataEntities) {
            data.set("bizstatus",null);
            // 默认设置为已经承兑
            String bizStatus = PayAcceptBizStatusEnum.ACCEPTED.getValue();
            // The inner-transfer check uses the bill's own "transtype" value; every other type
            // stays accepted.
            if (TransTypeEnum.isInnerTransfer(data.getString("transtype"))) {
                //如果是内部转账，则设置为已支付
                bizStatus = PayAcceptBizStatusEnum.PAID.getValue();
            }
            data.set("bizstatus",bizStatus);
        }
        // A failed push sets the bills back to accepting and fails the audit.
        AcceptancePushTransHelper.pushToTrans(dataEntities);
    }

}
