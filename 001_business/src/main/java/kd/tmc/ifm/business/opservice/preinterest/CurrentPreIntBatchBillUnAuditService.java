/*
 * Runs the unaudit step for batch bills. Each bill whose interesttype is "currentint" goes to
 * SettleIntWriteOffHelper.batchDeleteIntBill. Unlike the submit and audit services, operatetype is
 * not checked here.
 */
package kd.tmc.ifm.business.opservice.preinterest;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

/**
 * @Description 活期预提计息单批量计息反审核
 *
 */
public class CurrentPreIntBatchBillUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Loads the entry rows and the dates, accounts and detail references on the bill in
        // addition to the parent's fields.
        List<String> selector = super.getSelector();
        selector.add("bizdate");
        selector.add("entry");
        selector.add("inneracct");
        selector.add("startdate");
        selector.add("intobject");
        selector.add("intbillid");
        selector.add("intdetailnum");

        selector.add("status");
        selector.add("interesttype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject batchPreIntBill : dataEntities){
            String interestType = batchPreIntBill.getString("interesttype");
            // Only the interest type decides, so any operate type with "currentint" reaches the
            // helper.
            if(StringUtils.equals(interestType, "currentint")){
                SettleIntWriteOffHelper.batchDeleteIntBill(batchPreIntBill);
            }
        }
    }
}
