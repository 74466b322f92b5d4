/*
 * Validates undoing a red write-off. It first requires the settlement center's accrual method to
 * be set, and to be CEBTF when the biztype is accrual. Only when that passes does validateBizType
 * require the bill to be an audited reverse-accrual bill. Each bill therefore receives at most one
 * error.
 */
package kd.tmc.ifm.business.validator.preint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.enums.PreIntWayEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

/**
 * @Description：预提结息单反红字校验器
 */
public class CurrentPreIntBillUnRedWriteOffValidate extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector(){
		List<String> selector = super.getSelector();
		selector.add("settlecenter");
		selector.add("biztype");
		return selector;
	}


	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity extendedDataEntity : dataEntity) {
			if(validateRedWriteOffParam(extendedDataEntity)){
				validateBizType(extendedDataEntity);
			}
		}
	}



	/** 
	* @desc: 校验红字预提所需参数
	* @param: [extendedDataEntity] boolean
	*/
	private boolean validateRedWriteOffParam(ExtendedDataEntity extendedDataEntity){
		DynamicObject currentInt = extendedDataEntity.getDataEntity();
		String bizType = currentInt.getString("biztype");
		DynamicObject settleCenter = currentInt.getDynamicObject("settlecenter");
		// 预提方式
		String preIntWay = SettleIntWriteOffHelper.getPreIntWay(settleCenter);
		if (EmptyUtil.isEmpty(preIntWay)) {
			// The resource keys are those of CurrentPreIntBillRedWriteOffValidate, so both
			// validators show the same text for a missing or wrong method.
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请先设置结算中心预提方法",
					"CurrentPreIntBillRedWriteOffValidate_0","tmc-ifm-business"));
			return false;
		}
		// When isPreInt does not match the biztype, any non-empty method passes this check.
		if (CurrentBizTypeEnum.isPreInt(bizType) && !StringUtils.equals(PreIntWayEnum.CEBTF.getValue(), preIntWay)) {
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请设置结算中心预提方法为：“差额补提法”",
					"CurrentPreIntBillRedWriteOffValidate_1","tmc-ifm-business"));
			return false;
		}
		return true;
	}

	/** 
	* @desc: 校验反红字预提参数
	* @param: [extendedDataEntity] void
	*/
	private void validateBizType(ExtendedDataEntity extendedDataEntity) {
		DynamicObject preIntBill = extendedDataEntity.getDataEntity();
		String billStatus = preIntBill.getString("billstatus");
		String bizType = preIntBill.getString("biztype");
		// A biztype other than reverse accrual, or a status other than audited, yields the single
		// message below. That message names only the biztype requirement.
		if(!CurrentBizTypeEnum.isReversePreInt(bizType)
		|| !StringUtils.equals(billStatus,BillStatusEnum.AUDIT.getValue())){
			this.addErrorMessage(extendedDataEntity, ResManager
					.loadKDString("操作类别为冲销预提结息才允许反红字冲销",
							"CurrentPreIntBillUnRedWriteOffValidate_0","tmc-ifm-business"));
		}
	}

}
