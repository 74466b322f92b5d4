/*
 * On unaudit of a bank interest bill, passes the bills to BatchIntHelper.writeBackIntObject with
 * both flags false, then sets ischanged to true on each bill. The selector adds intobject,
 * interestday, begindate and ischanged to the fields loaded beforehand.
 */
package kd.tmc.ifm.business.opservice.bankint.settle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifm.helper.BatchIntHelper;

/**
 * @description: 银行利息处理-反审核
 */

public class BankIntUnAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("intobject");
        selector.add("interestday");
        selector.add("begindate");
        selector.add("ischanged");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // 1. 回写数据
        BatchIntHelper.writeBackIntObject(dataEntities, false, false);
        // 2. 设置下一次是否修改标识 ischanged = true
        for (DynamicObject bankPreIntBill : dataEntities) {
            bankPreIntBill.set("ischanged", true);
        }
    }
}
