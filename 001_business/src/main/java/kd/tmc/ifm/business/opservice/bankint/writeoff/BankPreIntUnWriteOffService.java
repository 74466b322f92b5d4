/*
 * Reverses a write-off of bank expected-interest bills. Each selected entity is a red reversal
 * bill whose writeoffpreintbillid points to the original bill. The originals are reloaded, reset
 * to no_writeoff, saved and passed to the interest-object write-back. Only after that are the red
 * bills deleted.
 */
package kd.tmc.ifm.business.opservice.bankint.writeoff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.helper.BatchIntHelper;

/**
 * 银行预计利息反冲销服务类
 */
public class BankPreIntUnWriteOffService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("writeoffpreintbillid");
        return selector;
    }

    /**
     * Expects at least one entity, because dataEntities[0] supplies the entity type for the
     * delete; all entities are deleted as that one type.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Object> redPreIntIds = new ArrayList<>(dataEntities.length);
        List<Object> preIntIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject writeOffPreInt : dataEntities) {
            redPreIntIds.add(writeOffPreInt.getPkValue());
            preIntIds.add(writeOffPreInt.get("writeoffpreintbillid"));
        }
        // 原银行预计利息反写
        writeBack(preIntIds);
        // 删除红字银行预计利息
        DeleteServiceHelper.delete(dataEntities[0].getDataEntityType(), redPreIntIds.toArray());
    }

    /**
     * Loads only the fields the save and the interest-object write-back work with; any id that
     * matches no bill is left out of the reset.
     */
    private void writeBack(List<Object> preIntIds){
        DynamicObject[] preInts = TmcDataServiceHelper.load("ifm_preintbill_bank",
                "begindate,interestday,writeoffstatus,intobject",
                new QFilter[]{new QFilter("id", "in", preIntIds)});
        for (DynamicObject preInt : preInts) {
            preInt.set("writeoffstatus","no_writeoff");
        }
        TmcOperateServiceHelper.execOperate("save",
                "ifm_preintbill_bank", preInts, OperateOption.create());
        // Uses the same helper as the write-off service but passes true as the first flag where
        // the write-off passes false.
        BatchIntHelper.writeBackIntObject(preInts,true,true);
    }
}
