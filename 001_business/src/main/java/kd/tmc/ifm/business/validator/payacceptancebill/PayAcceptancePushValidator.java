/*
 * Stops a pay acceptance bill from being pushed again when it already has a live downstream
 * transaction handle bill. For each bill, the target ids in ifm_transhandlebill are fetched
 * through TmcBotpHelper. Then one existence query checks whether any of those targets has a paid
 * status other than refused or returned ticket.
 */
package kd.tmc.ifm.business.validator.payacceptancebill;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;

/**
 * 付款受理单生成付款交易处理单校验
 */
public class PayAcceptancePushValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {

        for (ExtendedDataEntity dataEntity : dataEntitys) {

            DynamicObject info = dataEntity.getDataEntity();

            // Target ids are found by the bill's own entity type name and id, and only those of
            // the transaction handle bill type are returned.
            Long[] targetBillIds = TmcBotpHelper.getTargetBillIds(info.getDataEntityType().getName(),
                    info.getLong("id"), "ifm_transhandlebill");

            // With no target bills, no query runs and the bill passes.
            if (EmptyUtil.isNoEmpty(targetBillIds)) {

                // Refused and returned-ticket handle bills are excluded, so a bill whose
                // downstream bills all ended that way can be pushed again.
                QFilter filter = new QFilter("id", "in", targetBillIds).and("paidstatus", "not in",
                        Arrays.asList(TransBillPaidStatusEnum.REFUSED.getValue(), TransBillPaidStatusEnum.RETURNTICKET.getValue()));

                // exists only checks for a matching row; it does not count or load them.
                boolean isPush = QueryServiceHelper.exists("ifm_transhandlebill", new QFilter[]{filter});

                if (isPush)
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("内部结算受理单已生成付款交易处理单。", "PayAcceptancePushValidator_1", "tmc-ifm-business", new Object[0]));
            }
        }
    }
}
