/*
 * Validates a red write-off of an accrual bill. For each bill it first checks the accrual method
 * configured on the bill's settlement center, read through SettleIntWriteOffHelper. Only when that
 * passes does validateStatus check the bill's biztype and statuses, so each bill receives at most
 * one error. getSelector adds the settlement center and biztype fields these checks read.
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
import kd.tmc.ifm.enums.WriteOffStatusEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

public class CurrentPreIntBillRedWriteOffValidate extends AbstractTmcBizOppValidator {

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
				validateStatus(extendedDataEntity);
			}
		}
	}

	/** 
	* @desc: 校验状态
	* @param: [extendedDataEntity] void
	*/
	private void validateStatus(ExtendedDataEntity extendedDataEntity) {
		// Passes only an accrual bill that is audited and not yet written off. A bill of another
		// biztype gets the biztype error and its statuses are not checked.
		DynamicObject preIntBill = extendedDataEntity.getDataEntity();
		String bizType = preIntBill.getString("biztype");
		if(!CurrentBizTypeEnum.isPreInt(bizType)){
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作类别为预提结息才允许红字冲销",
					"CurrentPreIntBillRedWriteOffValidate_2","tmc-ifm-business"));
			return;
		}
		String billStatus = preIntBill.getString("billstatus");
		String writeOffStatus = preIntBill.getString("writeoffstatus");
		// Both conditions must hold. An audited bill that is already partly written off, or an
		// unaudited bill that is not written off, is rejected with the same message.
		if (!StringUtils.equals(writeOffStatus,WriteOffStatusEnum.NO_WRITEOFF.getValue()) //只有未冲销才能冲销
				|| !StringUtils.equals(billStatus, BillStatusEnum.AUDIT.getValue()))  {
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已审核且未冲销单据才允许冲销",
					"CurrentPreIntBillRedWriteOffValidate_3","tmc-ifm-business"));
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
		// An empty method is rejected for every biztype. The CEBTF requirement below applies only
		// to accrual bills, so other biztypes pass here and are rejected later in validateStatus.
		if (EmptyUtil.isEmpty(preIntWay)) {
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请先设置结算中心预提方法",
					"CurrentPreIntBillRedWriteOffValidate_0","tmc-ifm-business"));
			return false;
		}
		if (CurrentBizTypeEnum.isPreInt(bizType) && !StringUtils.equals(PreIntWayEnum.CEBTF.getValue(), preIntWay)) {
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请设置结算中心预提方法为：“差额补提法”",
					"CurrentPreIntBillRedWriteOffValidate_1","tmc-ifm-business"));
			return false;
		}
		return true;
	}

}
