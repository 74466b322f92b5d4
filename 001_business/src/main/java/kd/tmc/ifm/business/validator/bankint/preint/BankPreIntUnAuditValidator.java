/*
 * Blocks un-auditing of pre-interest bills by adding error messages to each failing entity rather
 * than throwing. For every entity, validate checks the business type and write-off status first.
 * It then loads the "preint" bills of the same interest object to confirm this bill is the newest
 * one. Only when the operatebybatch option variable is non-empty does it also reject bills flagged
 * as changed. getSelector adds biztype, intobject and writeoffstatus to the fields loaded for
 * these checks.
 */
package kd.tmc.ifm.business.validator.bankint.preint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.WriteOffStatusEnum;

/**
 * 银行提款预结息反审核校验：
 *  1、只能反审核操作类别为预提利息的单据。
 *  2、已被冲销预提的单据不能反审核。
 *  3、只能对最后一次预提操作反审核。
 */
public class BankPreIntUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("biztype");
        selector.add("intobject");
        selector.add("writeoffstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // When this variable is missing or empty, validateChanged is skipped for every entity.
        String operateByBatch = this.getOption().getVariables().get("operatebybatch");
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            validateStatus(extendedDataEntity);
            validateLastPreInt(extendedDataEntity);
            if (EmptyUtil.isNoEmpty(operateByBatch)) {
                validateChanged(extendedDataEntity);
            }
        }
    }

    private void validateStatus(ExtendedDataEntity extendedDataEntity) {
        DynamicObject bankPreInt = extendedDataEntity.getDataEntity();
        String bizType = bankPreInt.getString("biztype");
        // 操作类别
        if (StringUtils.equals(bizType, "reverseint")) {
            addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("只能反审核操作类别为预提利息的单据", "BankPreIntUnAuditValidator_0", "tmc-ifm-business", new Object[0]));
        } else {
            //冲销状态
            String writeOffStatus = bankPreInt.getString("writeoffstatus");
            // 未冲销状态
            if (!StringUtils.equals(writeOffStatus, WriteOffStatusEnum.NO_WRITEOFF.getValue())) {
                addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("已有预提单被冲销预提，无法反审核。", "BankPreIntUnAuditValidator_1", "tmc-ifm-business", new Object[0]));
            }
        }
    }
    /**
     * 最后一次操作
     */
    private void validateLastPreInt(ExtendedDataEntity extendedDataEntity){
        DynamicObject bankPreInt = extendedDataEntity.getDataEntity();
        DynamicObject  intObject = bankPreInt.getDynamicObject("intobject");
        // Only preint bills of the same interest object compete, so reverseint bills on that
        // object never count as the last operation.
        QFilter qFilter = new QFilter("biztype", "=", "preint");
        qFilter.and(new QFilter("intobject","=",intObject.getPkValue()));
        // Sorted newest first by interest day, with creation time breaking ties, so element 0 is
        // the latest pre-interest bill.
        DynamicObject[] intBills = TmcDataServiceHelper.load(bankPreInt.getDataEntityType()
            .getName(), "id", qFilter.toArray(), "interestday desc, createtime desc");
        // Example: if bills A (interest day the 10th) and B (the 20th) share an object,
        // un-auditing A fails because B sorts first; an empty result passes.
        if(EmptyUtil.isNoEmpty(intBills) && !(intBills[0].getPkValue().equals(bankPreInt.getPkValue()))){
            addErrorMessage(extendedDataEntity, ResManager
                .loadKDString("只能对最后一次预提操作反审核。", "BankPreIntUnAuditValidator_2", "tmc-ifm-business", new Object[0]));
        }
    }

    private void validateChanged (ExtendedDataEntity extendedDataEntity) {
        DynamicObject bankInt = extendedDataEntity.getDataEntity();
        boolean changed = bankInt.getBoolean("ischanged");
        if (changed) {
            addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("单据已经发生变更，不能反审核。", "BankPreIntUnAuditValidator_3", "tmc-ifm-business", new Object[0]));
        }
    }

}
