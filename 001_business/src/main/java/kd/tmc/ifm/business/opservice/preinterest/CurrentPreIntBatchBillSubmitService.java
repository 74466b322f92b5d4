/*
 * Runs the submit step for batch bills. Each bill whose operatetype is "preint" and whose
 * interesttype is "currentint" goes to SettleIntWriteOffHelper.doPush. Other bills are ignored.
 */
package kd.tmc.ifm.business.opservice.preinterest;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

/**
 * <p>活期预提计息单批量计息提交</p>
 *
 */
public class CurrentPreIntBatchBillSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds to the parent's field list; intobject is loaded here as well, beyond the two fields
        // process reads.
        List<String> selector = super.getSelector();
        selector.add("operatetype");
        selector.add("interesttype");
        selector.add("intsource");
        selector.add("intobject");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject batchBill : dataEntities){
            String operateType = batchBill.getString("operatetype");
            String interestType = batchBill.getString("interesttype");
            // Both checks must match. A batch bill of another operate type or interest type is
            // passed over without error.
            if(StringUtils.equals(operateType, "preint")
                    && StringUtils.equals(interestType, "currentint")){
                SettleIntWriteOffHelper.doPush(batchBill);
            }
        }
    }


}
