/*
 * Blocks a second push of a deduction bill when a downstream bill generated from it is still live.
 * The deduction type picks the target entity: a center refund targets ifm_rectransbill and every
 * other type targets ifm_transhandlebill. TmcBotpHelper returns the ids of target bills linked to
 * this bill. A query then checks whether any of those bills is neither refused nor returned, and
 * the error message names the target kind.
 */
package kd.tmc.ifm.business.validator.deduction;

import java.util.ArrayList;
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
import kd.tmc.ifm.enums.DeductionTypeEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;

public class DeductionPushValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        // validate branches only on deductiontype.
        List<String> selector = new ArrayList<>(8);
        selector.add("deductiontype");
        selector.add("bizstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntitys){
            DynamicObject data = dataEntity.getDataEntity();
            String type = data.getString("deductiontype");
            String entityName = DeductionTypeEnum.CENTER_REFUND.getValue().equals(type)? "ifm_rectransbill" : "ifm_transhandlebill";
            // The source is identified by this bill's own entity name and id.
            Long[] targetBillIds = TmcBotpHelper.getTargetBillIds(data.getDataEntityType().getName(), data.getLong("id"), entityName);
            // When no target bills are linked, the bill passes without a query.
            if(EmptyUtil.isNoEmpty(targetBillIds)){
                // Refused or returned-ticket targets are excluded, so a deduction whose earlier
                // push was refused or bounced can be pushed again.
                QFilter filter = new QFilter("id", "in", targetBillIds)
                        .and("paidstatus", "not in", Arrays.asList(TransBillPaidStatusEnum.REFUSED.getValue(), TransBillPaidStatusEnum.RETURNTICKET.getValue()));
                boolean isPush = QueryServiceHelper.exists(entityName, new QFilter[]{filter});
                if(isPush){
                    String msg = ResManager.loadKDString("结算中心扣款已生成付款交易处理，请勿重复生成。",
                            "DeductionPushValidator_0", "tmc-ifm-business");
                    // The default message names the payment transaction handling bill. It is
                    // replaced only for the receipt target.
                    if("ifm_rectransbill".equals(entityName)){
                        msg = ResManager.loadKDString("结算中心扣款已生成收款记账中心，请勿重复生成。",
                                "DeductionPushValidator_1", "tmc-ifm-business");
                    }
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
