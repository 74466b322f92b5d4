/*
 * Checks a confirm-payment request on payment handling bills. Two batch lookups come first: the
 * status of each distinct agent payer account, and the transaction detail records that already
 * reference the selected bills. Each bill then goes through four independent checks, so one bill
 * can collect several messages: audited status, a stored paid status of waiting, a closed payer
 * account, and an existing transaction detail reference. The closed-account case is reported
 * through addMessage, while the others use addErrorMessage.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.resources.IfmBusResourceEnum;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

/**
 * @description：付款处理单-确认付款校验器
 */
public class TransHandleBillConfirmPayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("transtype");
        selector.add("iscommitbe");
        selector.add("billstatus");
        selector.add("paidstatus");
        selector.add("sourcebilltype");
        selector.add("e_sourcebillid");
        selector.add("sourcebillentryid");
        selector.add("paymentidentify");
        selector.add("agentpayeraccount");
        selector.add("currency");
        selector.add("actpayamt");
        selector.add("settletype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Gathers the distinct primary keys of payer accounts that are set. The account query
        // below runs only when at least one exists.
        Set<Object> agentPayerAccountSet = Arrays.stream(dataEntities).filter(d -> d.getDataEntity().getDynamicObject("agentpayeraccount") != null)
                        .map(d -> d.getDataEntity().getDynamicObject("agentpayeraccount").getPkValue()).collect(Collectors.toSet());

        // Stays an empty map when no bill has a payer account, so the closed-account lookup
        // returns null and never matches.
        Map<Object, String> accountStatusMap = new HashMap<>(dataEntities.length);
        if (!agentPayerAccountSet.isEmpty()) {
            DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks",
                    "id,acctstatus", new QFilter("id", "in", agentPayerAccountSet).toArray());
            accountStatusMap = accounts.stream().collect(Collectors.toMap(e -> e.get("id"), e ->
                    e.getString("acctstatus")));
        }

        List<Long> transIds = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Fetched once for all bills so the loop only does map lookups for the detail check.
        Map<Long, String> transDetailMap = getTransDetailMap(transIds);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // 单据状态检查
            String billStatus = info.getString("billstatus");
            // These checks are separate ifs, not an else-if chain, so every failed rule adds its
            // own message.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据状态为已审核的单据才能确认付款。",
                        "TransHandleBillConfirmPayValidator_0", "tmc-ifm-business"));
            }

            // 付款状态检查
            DynamicObject dt = QueryServiceHelper.queryOne("ifm_transhandlebill",
                    "paidstatus",
                    new QFilter[]{new QFilter("id","=",info.getPkValue())});
            // Paid status is read from the stored record for each bill rather than from the
            // in-memory entity.
            String paidStatus = dt.getString("paidstatus");
            if (!TransBillPaidStatusEnum.WAITING.getValue().equals(paidStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有待付款的单据才能确认付款。",
                        "TransHandleBillConfirmPayValidator_1", "tmc-ifm-business"));
            }

            // 检查出账账户状态非已销户
            DynamicObject agentPayerAccount = info.getDynamicObject("agentpayeraccount");
            // The account number from the entity is formatted into the %1$s placeholder of the
            // closed-account message.
            if (agentPayerAccount != null
                    && BankAcctStatusEnum.CLOSED.getValue().equals(accountStatusMap.get(agentPayerAccount.getPkValue()))) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("账户%1$s当前状态为已销户，暂无法进行业务处理。",
                        "TransHandleBillConfirmPayValidator_2", "tmc-ifm-business"), agentPayerAccount.getString("number")));
            }

            // 检查交易结果明细是否已引用当前单据
            if(transDetailMap.containsKey(info.getLong("id"))){
                this.addErrorMessage(dataEntity, IfmBusResourceEnum.TransHandleBillConfirmPayValidator_3
                        .loadKDString(transDetailMap.get(info.getLong("id"))));
            }
        }
    }

    /**
     * Maps each detail's sourcebillid to its billno. When several details reference one bill, the
     * later one's billno is kept. If getDetailColls returns nothing, the result is empty and no
     * bill is flagged.
     */
    private Map<Long, String> getTransDetailMap(List<Long> transIds) {
        Map<Long, String> detailMap = new HashMap<>();
        DynamicObjectCollection detailColls = TransDetailService.getDetailColls(transIds);
        if(EmptyUtil.isEmpty(detailColls)){
            return detailMap;
        }
        return detailColls.stream().collect(Collectors.toMap(o -> o.getLong("sourcebillid"),
                o -> o.getString("billno"), (v1, v2) -> v2));
    }
}
