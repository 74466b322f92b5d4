/*
 * Writes off bank expected-interest bills by creating a red reversal copy of each. The originals
 * are reloaded in full and cloned. Each clone becomes an audited reverseint bill that links back
 * to its original through writeoffpreintbillid. Both the original and the clone carry
 * red_writeoff, and both are saved. Finally the selected bills go to the interest-object
 * write-back with false as the first flag.
 */
package kd.tmc.ifm.business.opservice.bankint.writeoff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.helper.BatchIntHelper;

/**
 * 银行预计利息冲销服务类
 */
public class BankPreIntWriteOffService extends AbstractTmcBizOppService {

    /**
     * These fields are added so the entities handed straight to writeBackIntObject in process
     * carry them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("interestday");
        selector.add("begindate");
        selector.add("intobject");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // 生成红字预计利息单
        createWriteOffBill(dataEntities);
        // 回写利息对象
        BatchIntHelper.writeBackIntObject(dataEntities, false, true);
    }

    private void createWriteOffBill(DynamicObject[] bankPreInts) {
        // The incoming entities hold only the selector fields, so they are reloaded in full by
        // primary key before cloning. The entity type comes from the first bill, so the array must
        // be non-empty and all bills must share that type.
        Object[] preIntIds = Arrays.stream(bankPreInts).map(DataEntityBase::getPkValue).toArray();
        DynamicObjectType  entityType = EntityMetadataCache.getDataEntityType(bankPreInts[0].getDynamicObjectType().getName());
        DynamicObject[] preInts = TmcDataServiceHelper.load(preIntIds, entityType);
        List<DynamicObject> redWriteOffPreInt = new ArrayList<>(bankPreInts.length);
        Long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject bankPreInt : preInts) {
            DynamicObject newPreInt = TmcDataServiceHelper.clone(bankPreInt);
            // The number is blanked so the copy does not carry the original's bill number.
            newPreInt.set("billno", "");
            newPreInt.set("billstatus", BillStatusEnum.AUDIT.getValue());
            newPreInt.set("biztype", "reverseint");
            newPreInt.set("writeoffstatus", "red_writeoff");
            // The unwrite-off service reads this link to find and restore the original bill before
            // it deletes this red copy.
            newPreInt.set("writeoffpreintbillid", bankPreInt.getPkValue());
            newPreInt.set("createtime", new Date());
            newPreInt.set("creator", TmcDataServiceHelper.loadSingleFromCache(userId, "bos_user"));
            // 清除单据头引用
            newPreInt.set("billhead_lk",null);
            redWriteOffPreInt.add(newPreInt);
            // This is set after the clone is taken, so it changes only the original. The copy
            // already received red_writeoff above.
            bankPreInt.set("writeoffstatus","red_writeoff");
        }

        // 冲销后原银行预计利息单更新状态
        TmcOperateServiceHelper.execOperate("save",
                "ifm_preintbill_bank", preInts, OperateOption.create());
        // 生成红字银行预计利息单
        TmcOperateServiceHelper.execOperate("save", "ifm_preintbill_bank",
                redWriteOffPreInt.toArray(new DynamicObject[0]), OperateOption.create());
    }
}
