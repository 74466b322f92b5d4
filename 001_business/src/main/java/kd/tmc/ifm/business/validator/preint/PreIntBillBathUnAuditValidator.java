/*
 * Blocks a manual unaudit of accrual batch bills in two cases. It gathers the entry ids of every
 * bill in the operation and loads the reverse-accrual batch bills whose entries point to them
 * through sourceentryid. Per bill, it then rejects the unaudit when an entry is referenced by such
 * a bill or has its interest or reverse flag set. The whole check is skipped when the operation
 * carries the "operatebycurrent" variable.
 */
package kd.tmc.ifm.business.validator.preint;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.ifm.enums.PreIntOperateTypeEnum;

/**
 * 存在冲销预提单的预提单不允许手工反审核
 */
public class PreIntBillBathUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("isinterest");
        selector.add("isreverse");
        selector.add("intdetailnum");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 由活期操作触发时不做此校验
        if(getOption().containsVariable("operatebycurrent")){
            return;
        }
        // 收集预提单分录id
        List<Object> entryIdList = new ArrayList<>(16);
        for(ExtendedDataEntity entity : dataEntity){
            DynamicObjectCollection entrys = entity.getDataEntity().getDynamicObjectCollection("entry");
            entryIdList.addAll(entrys.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        }
        // One query covers all bills in the operation rather than one per bill, and only operate
        // type REVERSEINT counts.
        DynamicObject[] reverseBills =
                TmcDataServiceHelper.load("ifm_intbill_batch_pre", "entry,entry.sourceentryid",
                new QFilter[]{new QFilter("entry.sourceentryid", "in", entryIdList),
                        new QFilter("operatetype", "=", PreIntOperateTypeEnum.REVERSEINT.getValue())});
        entryIdList.clear();
        for(DynamicObject reverseBill : reverseBills){
            DynamicObjectCollection entrys = reverseBill.getDynamicObjectCollection("entry");
            entryIdList.addAll(entrys.stream().map(row -> row.get("sourceentryid")).collect(Collectors.toList()));
        }

        for(ExtendedDataEntity entity : dataEntity){
            DynamicObject preIntBill = entity.getDataEntity();
            for (DynamicObject entry : preIntBill.getDynamicObjectCollection("entry")){
                // 1. 不允许存在冲销预提单的反审核
                if(entryIdList.contains(entry.getPkValue())){
                    String errMsg = String.format(
                            ResManager.loadKDString(
                                    "预提利息单%s存在在途的冲销预提单据，请先处理后再操作。",
                                    "PreIntBillBathUnAuditValidator_1",
                                    "tmc-ifm-business"),
                            entry.getString("intdetailnum"));
                    this.addErrorMessage(entity, errMsg);
                    // The break stops at the first offending entry, so each bill gets at most one
                    // error even when later entries would also fail.
                    break;
                }
                // 是否计息/是否回冲标识变化不能反审核
                if(entry.getBoolean("isinterest") || entry.getBoolean("isreverse")){
                    this.addErrorMessage(entity,
                            ResManager.loadKDString("单据内明细记录状态已经发生变化，不能反审核。",
                                    "PreIntBillBathUnAuditValidator_0",
                                    "tmc-ifm-business"));
                    break;
                }

            }
        }
    }
}
