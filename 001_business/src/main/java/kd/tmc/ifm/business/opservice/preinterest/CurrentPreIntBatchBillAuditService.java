/*
 * Runs the audit step for batch bills. Each bill whose operatetype is "preint" and whose
 * interesttype is "currentint" goes to SettleIntWriteOffHelper.auditIntBill. Any other bill is
 * left untouched.
 */
package kd.tmc.ifm.business.opservice.preinterest;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

/**
 * <p>活期利息预提计息单批量计息单审核</p>
 *
 */
public class CurrentPreIntBatchBillAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds to the parent's field list instead of replacing it, so the base fields stay loaded
        // alongside the three that process reads.
        List<String> selector = super.getSelector();
        selector.add("operatetype");
        selector.add("interesttype");
        selector.add("intsource");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject batchBill : dataEntities){
            String operateType = batchBill.getString("operatetype");
            String interestType = batchBill.getString("interesttype");
            // A bill needs both conditions; a "currentint" bill with any other operate type is
            // skipped.
            if(StringUtils.equals(operateType, "preint")
                    && StringUtils.equals(interestType, "currentint")){
                SettleIntWriteOffHelper.auditIntBill(batchBill);
            }
        }
    }


}
