package kd.tmc.ifm.business.opservice.payacceptancebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 内部结算受理单：下推并保存金融交易单（pushandsave）服务类
 */
public class PayAcceptancePushService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Pushes, saves and commits the transaction bills; bills that got none are reported in this operation's result.
        AcceptancePushTransHelper.autoTrans(dataEntities, getOperationResult());
    }
}
