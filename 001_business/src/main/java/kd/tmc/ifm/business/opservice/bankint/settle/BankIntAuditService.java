/*
 * Runs after a bank interest bill is audited, passing the audited bills to
 * BatchIntHelper.writeBackIntObject with the flags true and false. The selector adds intobject and
 * interestday so those fields are loaded for the call.
 */
package kd.tmc.ifm.business.opservice.bankint.settle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifm.helper.BatchIntHelper;

/**
 * @description: 银行计息对象-结息处理-下推结息单后操作-结息单审核
 */

public class BankIntAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("intobject");
        selector.add("interestday");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        BatchIntHelper.writeBackIntObject(dataEntities, true, false);
    }
}
