/*
 * Validates unauditing an accrual bill. For each bill two independent checks run in order, so a
 * bill can receive both errors. validateStatus requires the write-off status to be "not written
 * off". validateOrder, for accrual bills only, requires the bill to be the latest accrual bill
 * returned by SettleIntWriteOffHelper.getLastIntBill.
 */
package kd.tmc.ifm.business.validator.preint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.enums.WriteOffStatusEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

public class CurrentPreIntUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("writeoffstatus");
        selector.add("biztype");
        selector.add("intobject");
        return selector;
    }


    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            // 单据数据状态
            this.validateStatus(extendedDataEntity);
            // 校验是否最后一笔
            this.validateOrder(extendedDataEntity);
        }

    }

    private void validateStatus(ExtendedDataEntity extendedDataEntity) {
        DynamicObject preIntBill = extendedDataEntity.getDataEntity();
        String writeOffStatus = preIntBill.getString("writeoffstatus");
        //只有未冲销的单据才允许反审核。
        if (!StringUtils.equals(writeOffStatus, WriteOffStatusEnum.NO_WRITEOFF.getValue())) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("未冲销的单据才允许反审核",
                "CurrentPreIntUnAuditValidator_0", "tmc-ifm-business"));
        }
    }

    private void validateOrder(ExtendedDataEntity extendedDataEntity) {
        DynamicObject preIntBill = extendedDataEntity.getDataEntity();
        String bizType = preIntBill.getString("biztype");
        // Bills of any other biztype skip the order check entirely.
        if (CurrentBizTypeEnum.isPreInt(bizType)) {
            DynamicObject lastIntBill = SettleIntWriteOffHelper.getLastIntBill(preIntBill, CurrentBizTypeEnum.PREINT.getValue());
            // 只有最后一笔预提单允许反审核
            if (null != lastIntBill && !lastIntBill.getPkValue().equals(preIntBill.getPkValue())) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("不是最后一笔利息预提单不允许反审核。",
                        "CurrentPreIntUnAuditValidator_1", "tmc-ifm-business"));
            }
        }
    }
}
