/*
 * Validates a deduction bill on save with four independent checks. Each failure adds an error
 * message and checking continues, so one save can report several problems. Row amounts are checked
 * by deduction type, transaction details are checked by TransBillHelper, the payment identify is
 * checked for types that are not center agent, and receiveamount is checked against an upper
 * limit.
 */
package kd.tmc.ifm.business.validator.deduction;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.resource.TmcBizResource;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.DeductionTypeEnum;
import kd.tmc.ifm.helper.TransBillHelper;

public class DeductionSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String deductionType = dataEntity.getString("deductiontype");
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // 金额校验
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject row = entryEntity.get(i);
                BigDecimal payAmt = row.getBigDecimal("payamount");
                // 代理扣款类型
                if(DeductionTypeEnum.AGENT_DEDUCTION.getValue().equals(deductionType)){
                    // 不能是0
                    if(EmptyUtil.isEmpty(payAmt)){
                        // For agent deduction only an empty amount is rejected here, so a negative
                        // amount passes this branch. The row is reported as i+1, so the first row
                        // reads as row 1.
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行金额不能为0。",
                                "DeductionSaveValidator_2", "tmc-ifm-business", i+1));
                    }
                }else{
                    // Every other type needs a strictly positive amount. For example, 0 and -5
                    // both fail, while 0.01 passes.
                    if(EmptyUtil.isEmpty(payAmt) || payAmt.compareTo(BigDecimal.ZERO) <= 0){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行金额需大于0。",
                                "DeductionSaveValidator_1", "tmc-ifm-business", i+1));
                    }
                }
            }

            // 校验交易明细
            String checkResult = TransBillHelper.checkTranDetailToDeduction(dataEntity);
            // Any non-empty text returned by the helper is used as the error message as it stands.
            if(EmptyUtil.isNoEmpty(checkResult)){
                this.addErrorMessage(extendedDataEntity, checkResult);
            }
            // 非结算中心代付
            if(!DeductionTypeEnum.isCenterAgent(deductionType)){
                // This check runs only when isCenterAgent is false, so a center-agent deduction
                // may keep a type "0" payment identify.
                DynamicObject payIdenty = dataEntity.getDynamicObject("paymentidentify");
                // 付款标识不能是主动付款
                if("0".equals(payIdenty.getString("type"))){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("扣款类型非结算中心代付，付款标识不支持主动付款。",
                            "DeductionSaveValidator_3", "tmc-ifm-business"));
                }
            }
            // 校验金额上限
            if(dataEntity.getBigDecimal("receiveamount").compareTo(Constants.MAX_AMOUNT) > 0){
                // The limit is strict, so an amount equal to Constants.MAX_AMOUNT passes. The
                // message uses the receiveamount property's display name in the current locale.
                this.addErrorMessage(extendedDataEntity,
                        new TmcBizResource().checkAmountMaxValue(dataEntity.getDataEntityType().getProperties().get("receiveamount").getDisplayName().getLocaleValue()));
            }
        }
    }
}
