/*
 * Guards accrual batch bills whose biztype is "preint" and whose interest type is "currentint".
 * For each such bill it gathers the primary key of the interest object on every entry row. It
 * passes that list, with the bill, to the inherited validateOnWayBill, which performs the on-way
 * check and records any messages. Other bills are skipped without any message.
 */
package kd.tmc.ifm.business.validator.preint;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.ifm.business.validator.interest.AbstractCIntBillBatchOnWayValidator;

/**
 * @Description： 当前计息对象在途批量预提单据
 */


public class CurrentPreIntBatchBillOnWayValidate extends AbstractCIntBillBatchOnWayValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity intExtend : dataEntity){
            DynamicObject intBatchBill = intExtend.getDataEntity();
            String biztype = intBatchBill.getString("biztype");
            // 只处理活期利息的单据
            String interestType = intBatchBill.getString("interesttype");
            // isPreInt is overridden below to return true, so the second clause reduces to
            // interesttype differing from "currentint".
            if(!"preint".equals(biztype)
                    ||(!StringUtils.equals(interestType, "currentint") && isPreInt())){
                continue;
            }
            // 收集计息对象id
            DynamicObjectCollection batchEntryIntBills = intBatchBill.getDynamicObjectCollection("entry");
            List<Object> intObjectIds = new ArrayList<>(batchEntryIntBills.size());
            for(DynamicObject intBill : batchEntryIntBills){
                intObjectIds.add(intBill.getDynamicObject("intobject").getPkValue());
            }
            // 执行校验
            validateOnWayBill(intExtend, intObjectIds);
        }
    }

    @Override
    public boolean isPreInt(){
        return true;
    }
}
