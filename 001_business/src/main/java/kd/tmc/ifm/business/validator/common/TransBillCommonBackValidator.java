/*
 * Allows a bill to be sent back only while its billstatus equals the SAVE value of BillStatusEnum;
 * any other status adds one error for that entity, and the other entities are still checked.
 */
package kd.tmc.ifm.business.validator.common;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class TransBillCommonBackValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> list = super.getSelector();
        // billstatus is added so validate can read it from the loaded entity.
        list.add("billstatus");
        return list;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            if(!BillStatusEnum.SAVE.getValue().equals(data.getString("billstatus"))){
                addErrorMessage(dataEntity, ResManager.loadKDString("单据状态非暂存状态，不能退单。",
                        "TransBillCommonBackValidator_0", "tmc-ifm-business"));
            }
        }
    }
}
