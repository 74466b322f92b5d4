/*
 * Stops deletion of transaction detail records that are already accounted and still have rows in
 * their recedbillentry collection; each record is checked on its own, and an error is attached to
 * that record instead of being thrown.
 */
package kd.tmc.ifm.business.validator.transdetail;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 交易明细删除校验器
 */
public class TransDetailDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // validate reads both fields, so they are added to what the base class selects.
        List<String> selector = super.getSelector();
        selector.add("recedbillentry");
        selector.add("receredtype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject transDetail = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entry = transDetail.getDynamicObjectCollection("recedbillentry");
            // 已入账状态并且分錄有數據不允许删除。
            if (ReceredtypeEnum.isAccounted(transDetail.getString("receredtype"))
                    && EmptyUtil.isNoEmpty(entry)) {
                // Both conditions must hold: an accounted record with an empty entry collection
                // passes, and so does an unaccounted record with entries.
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("交易明细已已入账，不允许取消付款",
                                "TransDetailDeleteValidator_0",
                                "tmc-ifm-business", new Object[0]));
            }
        }
    }
}
