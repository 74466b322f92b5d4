/*
 * Runs unaudit handling for single pre-interest bills in beforeCommit, and process does nothing.
 * For each bill whose biztype passes CurrentBizTypeEnum.isPreInt, it calls autoUnRedWriteOff and
 * then writeBackIntObjectPreIntDay. This mirrors the audit service, with the undo helper in place
 * of autoRedWriteOff.
 */
package kd.tmc.ifm.business.opservice.preinterest;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

/**
 * @Description 活期预提计息单反审核业务
 *
 */
public class CurrentPreIntBillUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("intobject");
        selector.add("settlecenter");
        selector.add("biztype");
        selector.add("begindate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The parent's beforeCommit runs before the per-bill helpers.
        super.beforeCommit(dataEntities);
        for (DynamicObject preIntBill : dataEntities) {
            // Bills of other business types skip both calls.
            if(CurrentBizTypeEnum.isPreInt(preIntBill.getString("biztype"))){
                // 反审核预提计息单情况
                SettleIntWriteOffHelper.autoUnRedWriteOff(preIntBill);
                // 反写活期利息计息已预提日期
                SettleIntWriteOffHelper.writeBackIntObjectPreIntDay(preIntBill);
            }
        }
    }


}
