/*
 * Checks pay acceptance bills before agent pay details are filled in. Each bill must have bill
 * status SAVE, business status ACCEPTING and transaction type INNER_AGENT_PAY. In addition, every
 * bill in the batch must share one settlement center and currency. For that second rule, a key is
 * built from the payer account's bank id and the currency id and stored in a set that is shared
 * across the loop. Whether a bill is flagged therefore depends on the bills before it.
 */
package kd.tmc.ifm.business.validator.payacceptancebill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.PayAcceptBizStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;

/**
 * @Desc 付款受理单填写代付账号校验
 */
public class PayAcceptanceFillAgentValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("billstatus");
        selector.add("transtype");
        selector.add("payeracctbank");
        selector.add("currency");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] datas) throws KDBizException {

        // The set is sized to the batch. It holds each distinct center-and-currency key seen so
        // far.
        Set<String> centerAndCurrs = new HashSet<>(datas.length);

        for (ExtendedDataEntity data : datas) {

            DynamicObject payAcceptanceBill = data.getDataEntity();

            String billStatus = payAcceptanceBill.getString("billstatus");
            String bizStatus = payAcceptanceBill.getString("bizstatus");
            String transType = payAcceptanceBill.getString("transtype");

            // All three conditions must hold. For example, a saved bill that is ACCEPTING but has
            // another transaction type fails.
            boolean isSuceess = BillStatusEnum.SAVE.getValue().equals(billStatus) && PayAcceptBizStatusEnum.ACCEPTING.getValue().equals(bizStatus)
                    && TransTypeEnum.INNER_AGENT_PAY.getValue().equals(transType);

            // There is no continue after this error, so the same bill still goes through the key
            // check below and can receive both messages.
            if (!isSuceess)
                addErrorMessage(data,
                        ResManager.loadKDString("单据状态为暂存、业务状态为待受理、交易类型为内部代付的的记录才可以填写代付信息。", "PayAcceptanceFillAgentValidator_0", "tmc-ifm-business", new Object[0]));

            DynamicObject payeracctBank = payAcceptanceBill.getDynamicObject("payeracctbank");
            DynamicObject currency = payAcceptanceBill.getDynamicObject("currency");

            // A missing payer account or currency contributes an empty string. The key is the bank
            // id followed directly by the currency id.
            String center = EmptyUtil.isNoEmpty(payeracctBank) ? payeracctBank.getDynamicObject("bank").getString("id") : "";
            String currStr = EmptyUtil.isNoEmpty(currency) ? currency.getString("id") : "";

            // Adding a key already in the set leaves its size unchanged, so repeats of the first
            // key are never flagged.
            centerAndCurrs.add(center + currStr);

            // Every bill from the first one whose key differs from an earlier bill's is flagged,
            // and the first bill never is. For keys A, A, B, C the third and fourth are flagged.
            if (centerAndCurrs.size() > 1)
                addErrorMessage(data,
                        ResManager.loadKDString("结算中心及币种相同的记录才可以填写代付信息。", "PayAcceptanceFillAgentValidator_1", "tmc-ifm-business", new Object[0]));
        }
    }
}
