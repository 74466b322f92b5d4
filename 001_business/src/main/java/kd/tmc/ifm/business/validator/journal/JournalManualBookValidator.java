/*
 * Blocks manual journal posting for a bill in two cases, each checked on its own so one bill can
 * get both errors. The first case is a bill that already has a downstream bank journal record,
 * found through the bill-conversion tracker. The second is a bill whose transaction type is
 * internal agent payment while its settlement type falls in the note or draft category.
 */
package kd.tmc.ifm.business.validator.journal;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;

/**
 * 日记账手工登账业务操作校验
 *
 */
public class JournalManualBookValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // transtype and settletype are read in validate for the agent-payment check.
        selector.add("transtype");
        selector.add("settletype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject billDO = dataEntity.getDataEntity();
            // 判断下游单据
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(billDO.getDataEntityType().getName(), new Long[]{billDO.getLong("id")});
            if (botpMap != null && botpMap.containsKey("cas_bankjournal")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("该单据已登日记账。", "JournalManualBookValidator_1", "tmc-ifm-business"));
            }
            if (TransTypeEnum.isAgentPay(billDO.getString("transtype")) &&
                    JournalBookHelper.settleIsCdm(billDO.getDynamicObject("settletype"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("交易类型为内部代付且结算方式的类别为票据、汇票类,不登记日记账。", "JournalManualBookValidator_2", "tmc-ifm-business"));
            }
        }
    }
}
