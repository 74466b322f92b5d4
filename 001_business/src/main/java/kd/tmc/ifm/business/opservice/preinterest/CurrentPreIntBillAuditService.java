/*
 * Runs audit handling for single pre-interest bills in beforeCommit, and process does nothing. For
 * each bill whose biztype passes CurrentBizTypeEnum.isPreInt, it calls autoRedWriteOff and then
 * writeBackIntObjectPreIntDay. Bills of other business types pass through unchanged.
 */
package kd.tmc.ifm.business.opservice.preinterest;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

/**
 * @Description 活期预提计息单审核业务
 *
 */
public class CurrentPreIntBillAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("intobject");
        selector.add("settlecenter");
        selector.add("biztype");
        selector.add("begindate");
        selector.add("batchnoid");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The parent's beforeCommit runs first, so this work comes after it inside the same commit
        // phase.
        super.beforeCommit(dataEntities);
        for (DynamicObject preIntBill : dataEntities) {
            // The write-off call comes before the date write-back on each bill, and the two are
            // kept in that order.
            if(CurrentBizTypeEnum.isPreInt(preIntBill.getString("biztype"))){
                // 正常预提计息反写核销情况
                SettleIntWriteOffHelper.autoRedWriteOff(preIntBill);
                // 反写活期利息计息已预提日期
                SettleIntWriteOffHelper.writeBackIntObjectPreIntDay(preIntBill);
            }
        }
    }


}
