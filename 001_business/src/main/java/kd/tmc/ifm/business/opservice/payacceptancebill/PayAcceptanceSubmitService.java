/*
 * Fills in the transaction fee of each payable acceptance bill on submit, in the same way the save
 * service does, through TransBillBusHelper.setTransFee.
 */
package kd.tmc.ifm.business.opservice.payacceptancebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;

/**
 * 应付承兑申请单提交服务类
 */
public class PayAcceptanceSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the same cross-pay and fee fields as the save service, so they are loaded on the
        // bills passed to setTransFee.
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
    public void process(DynamicObject[] bills) throws KDException{
        for (DynamicObject bill : bills) {
            TransBillBusHelper.setTransFee(bill);
        }
    }


}
