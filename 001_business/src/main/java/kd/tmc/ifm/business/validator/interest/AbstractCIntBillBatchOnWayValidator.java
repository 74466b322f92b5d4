/*
 * Blocks submitting a batch interest bill when any interest object on its entries is already on
 * another batch bill of the same business type that is not yet audited. validate collects the
 * interest object ids from each bill's "entry" rows and passes them to validateOnWayBill.
 * validateOnWayBill queries ifm_intbill_batch_current and adds one error naming the clashing
 * objects. Subclasses pick the business type through isPreInt, and getSelector loads the fields
 * that validate reads.
 */
package kd.tmc.ifm.business.validator.interest;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 批量结息单提交的时候校验有在途数据存在
 *
 */
public abstract  class AbstractCIntBillBatchOnWayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("biztype");
        selector.add("begindate");
        selector.add("intobject");
        selector.add("batchno");
        selector.add("interesttype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity intExtend : dataEntity) {
            DynamicObject intBatchBill = intExtend.getDataEntity();
            String interestType = intBatchBill.getString("interesttype");
            // When isPreInt returns false, every bill is checked whatever its interesttype. When
            // it returns true, only bills whose interesttype is "currentint" are checked.
            if(StringUtils.equals(interestType,"currentint") || !isPreInt()) {
                DynamicObjectCollection batchEntryIntBills = intBatchBill.getDynamicObjectCollection("entry");
                List<Object> intObjectIds = new ArrayList<>(batchEntryIntBills.size());
                for (DynamicObject intBill : batchEntryIntBills) {
                    intObjectIds.add(intBill.getDynamicObject("intobject").getPkValue());
                }
                validateOnWayBill(intExtend, intObjectIds);
            }

        }
    }


    protected void validateOnWayBill(ExtendedDataEntity intExtend,List<Object> intObjectIds) {
        // Any status other than audited counts as in progress.
        QFilter qfilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        qfilter.and(new QFilter("entry.intobject", "in", intObjectIds));
        // Leaving out the bill's own id keeps an already saved bill from matching itself. A bill
        // whose key is empty skips this filter.
        if(EmptyUtil.isNoEmpty(intExtend.getDataEntity().getPkValue())) {
            qfilter.and(new QFilter("id", "!=", intExtend.getDataEntity().getPkValue()));
        }
        // For example, CurrentIntBatchBillOnWayValidator returns false, so only "currentint" batch
        // bills are searched.
        String bizType =isPreInt() ?"preint":"currentint";
        qfilter.and(new QFilter("biztype","=",bizType));
        DynamicObjectCollection batchEntryBills = QueryServiceHelper.query("ifm_intbill_batch_current","entry.id,entry.intobject",
                qfilter.toArray());
        // An object found on several rows is added once per row. The later "in" query on
        // ifm_intobject still returns each name only once.
        List<Long> onWayIntObjectIds = new ArrayList<>();
        // Keeps only rows whose interest object is in the bill's list and collects those interest
        // object ids.
        batchEntryBills.stream().filter(v->intObjectIds.contains(v.get("entry.intobject"))).
                forEach(v->onWayIntObjectIds.add(v.getLong("entry.intobject")));
        if(!CollectionUtils.isEmpty(onWayIntObjectIds)) {
            DynamicObjectCollection intObjects = QueryServiceHelper.query("ifm_intobject", "name", new QFilter("id", "in",
                    onWayIntObjectIds).toArray());
            StringJoiner sj = new StringJoiner("，");
            intObjects.stream().forEach(v->sj.add(v.getString("name")));
            // One error per bill lists every clashing object, rather than one error per object.
            addErrorMessage(intExtend, getExistOnWayDataTip(sj.toString()));
        }
    }

    /**
     * For example, clashing objects named A and B arrive as "A，B" and replace %s in the localized
     * message.
     */
    public String getExistOnWayDataTip(String intObjectNames){
        return ResManager.loadKDString("计息对象【%s】存在正在处理的批量操作，请先完成后再操作。", "IntOnWayValidator_0",
                "tmc-ifm-business", intObjectNames);
    }

    /**
     * The result drives both the biztype searched ("preint" or "currentint") and whether the
     * interesttype check in validate applies.
     */
    public abstract  boolean isPreInt();

}
