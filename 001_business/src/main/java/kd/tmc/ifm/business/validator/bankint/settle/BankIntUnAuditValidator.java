/*
 * Blocks un-auditing of bank interest settlement bills, adding one error per failed rule instead
 * of throwing. For each entity it first checks for a pushed-down cas_recbill target. It then
 * checks whether this is the newest bill of its interest object. Only when the operatebybatch
 * option variable is non-empty does it check whether the bill is flagged as changed. Every
 * applicable check runs, so one entity can collect several messages.
 */
package kd.tmc.ifm.business.validator.bankint.settle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行提款结息反审核校验：
 *  1、已有单据下推收款单，不能进行反审核。
 *  2、仅对最后一次结息操作反审核
 */
public class BankIntUnAuditValidator extends AbstractTmcBizOppValidator {

	/**
	 * 校验规则总体判断
	 */
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		String operateByBatch = this.getOption().getVariables().get("operatebybatch");
		for (ExtendedDataEntity extendedDataEntity : dataEntity) {
			validateDownBill(extendedDataEntity);
			validateLastBill(extendedDataEntity);
			if (EmptyUtil.isNoEmpty(operateByBatch)) {
				validateChanged(extendedDataEntity);
			}
		}
	}

	/**
	 * 已有单据下推收款单，不能进行反审核。
	 */
	private void validateDownBill(ExtendedDataEntity extendedDataEntity){
		// 当前单据
		DynamicObject bankInt = extendedDataEntity.getDataEntity();
		// Looks up a downstream receipt bill of type cas_recbill linked to this bill; finding one
		// blocks the un-audit.
		DynamicObject recBill = TmcBotpHelper.getTargetBill(bankInt.getDataEntityType().getName(), bankInt.getPkValue(), "cas_recbill");
		if (EmptyUtil.isNoEmpty(recBill)) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("已有下游单据，操作失败。", "BankIntUnAuditValidator_0","tmc-ifm-business"));
		}
	}

	/**
	 * 仅对最后一次结息操作反审核
	 */
	private void validateLastBill(ExtendedDataEntity extendedDataEntity){
		DynamicObject bankInt = extendedDataEntity.getDataEntity();
		// 获取计息对象
		DynamicObject  intObject = bankInt.getDynamicObject("intobject");
		// No business-type filter applies here, so every bill of this entity type on the interest
		// object competes for the latest slot.
		DynamicObject[] intBills = TmcDataServiceHelper.load(bankInt.getDataEntityType()
				.getName(), "id", new QFilter("intobject","=",intObject.getPkValue()).toArray(), "interestday desc, createtime desc");
		// The query orders by interest day, then creation time, newest first; element 0 must be
		// this bill, and an empty result passes.
		if(EmptyUtil.isNoEmpty(intBills) && !(intBills[0].getPkValue().equals(bankInt.getPkValue()))){
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对最后一次结息操作反审核。", "BankIntUnAuditValidator_1","tmc-ifm-business"));
		}
	}

	/**
	 * A true ischanged flag on the loaded entity blocks the un-audit during batch operation.
	 */
	private void validateChanged (ExtendedDataEntity extendedDataEntity) {
		DynamicObject bankInt = extendedDataEntity.getDataEntity();
		boolean changed = bankInt.getBoolean("ischanged");
		if (changed) {
			addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("单据已经发生变更，不能反审核。", "BankIntUnAuditValidator_2", "tmc-ifm-business", new Object[0]));
		}
	}
}
