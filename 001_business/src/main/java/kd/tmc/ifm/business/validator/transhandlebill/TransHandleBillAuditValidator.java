/*
 * Validates transaction handle bills at audit, focused on the agent payer account. It gathers the
 * primary keys of all agent payer accounts in the batch and queries bd_accountbanks once for their
 * acctstatus. Then, for each bill, it requires an account when the type is internal agent pay, and
 * rejects any account whose status is closed. Problems are reported with addMessage rather than
 * addErrorMessage.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.ifm.enums.TransTypeEnum;

public class TransHandleBillAuditValidator extends AbstractTmcBizOppValidator {

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 内部代付场景下提前查询账号的账户及银行账号状态用作校验
        Set<Object> agentPayerAccountSet = Arrays.stream(dataEntities)
                .filter(d -> d.getDataEntity().getDynamicObject("agentpayeraccount") != null)
                .map(d -> d.getDataEntity().getDynamicObject("agentpayeraccount").getPkValue())
                .collect(Collectors.toSet());
        // Stays empty when no bill has an account, so the later lookup returns null and no
        // closed-account message appears.
        Map<Object, String> accountStatusMap = new HashMap<>(dataEntities.length);
        if (!agentPayerAccountSet.isEmpty()) {
            DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks",
                    "id,acctstatus", new QFilter("id", "in", agentPayerAccountSet).toArray());
            // Lookups below use getPkValue(), so a hit needs the queried "id" value to equal that
            // key.
            accountStatusMap = accounts.stream().collect(Collectors.toMap(e -> e.get("id"), e -> e.getString("acctstatus")));
        }

        // Provides the template for the required-field message, which is filled with the localized
        // label for the payment account.
        TmcErrorCode paymentErrorCode = new TmcErrorCode();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String transType = (String) info.get("transtype");
            DynamicObject agentPayerAccount = info.getDynamicObject("agentpayeraccount");
            // The missing-account check applies only to internal agent pay; the closed-status
            // branch applies to any transaction type that has an account set.
            if (TransTypeEnum.INNER_AGENT_PAY.getValue().equals(transType)
                    && agentPayerAccount == null) {
                addMessage(dataEntity,
                        String.format(paymentErrorCode.BILL_CANNOT_NULL().getMessage(),
                                ResManager.loadKDString("付款账户", "TransHandleBillAuditValidator_0",
                                        "tmc-ifm-business", new Object[0])));
            } else if (agentPayerAccount != null
                && BankAcctStatusEnum.CLOSED.getValue().equals(
                    accountStatusMap.get(agentPayerAccount.getPkValue()))) {
                // e.g. an account whose acctstatus equals the CLOSED value gets this message with
                // its "number" substituted into %1$s.
                addMessage(dataEntity,
                        String.format(ResManager.loadKDString("账户%1$s当前状态为已销户，暂无法进行业务处理。",
                                        "TransHandleBillAuditValidator_1", "tmc-ifm-business", new Object[0]),
                                agentPayerAccount.getString("number")));
            }
        }
    }
}
