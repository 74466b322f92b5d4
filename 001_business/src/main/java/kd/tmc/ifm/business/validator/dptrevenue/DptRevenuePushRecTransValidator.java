/*
 * Rejects generating a receipt from a revenue bill that is already flagged as combined with
 * another bill into one receipt. getSelector adds that flag to the loaded fields so validate can
 * read it, and each flagged bill gets its own error while the loop goes on.
 */
package kd.tmc.ifm.business.validator.dptrevenue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 *@description 收益单下推收款原子事务
 */
public class DptRevenuePushRecTransValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("combineinst");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject dptRevenue = extData.getDataEntity();
            if (dptRevenue.getBoolean("combineinst")) {
                addErrorMessage(extData, ResManager.loadKDString("收益单已经与解活单生成一笔收款单，不允许再次生成。", "DptRevenuePushRecTransValidator_1",
                        "tmc-ifm-business", new Object[0]));
            }
        }
    }
}
