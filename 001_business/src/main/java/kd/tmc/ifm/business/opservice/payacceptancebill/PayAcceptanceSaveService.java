/*
 * Fills in the transaction fee of each payable acceptance bill on save, with
 * TransBillBusHelper.setTransFee doing the work for each bill in turn.
 */
package kd.tmc.ifm.business.opservice.payacceptancebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;

/**
 * 应付承兑申请保存服务类
 */
public class PayAcceptanceSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the cross-pay and fee fields to the superclass's selector, so they are loaded on
        // the bills that process passes to setTransFee.
        List<String> sel = super.getSelector();
        sel.add("iscrosspay");
        sel.add("feepayer");
        sel.add("feeactbank");
        sel.add("feecurrency");
        sel.add("singlestream");
        sel.add("fee");
        return sel;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException{
        for (DynamicObject dataEntity : dataEntities) {
            TransBillBusHelper.setTransFee(dataEntity);
        }
    }

}
