/*
 * Checks that each transaction handling bill may be submitted to bank-enterprise direct connection
 * for payment. getSelector extends the inherited field list with every field that validate reads.
 * validate first loads the status of each distinct agent payer account in one bulk query. It then
 * walks the bills, rereading each stored paid status, and applies a chain of gates where the first
 * failure ends that bill's checks. Only bills on the BEI channel whose payer account has a bank
 * interface go on to the closed-account, settlement type and payee field checks.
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
import kd.tmc.ifm.enums.PaymentChanEnum;
import kd.tmc.ifm.enums.SettleMentTypeEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;

/**
 * @description 交易处理单-申请支付
 */
public class TransHandleBillPayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The parent's list is extended, not replaced, so the base fields stay in the selection
        // alongside the ones added here.
        List<String> selector = super.getSelector();
        selector.add("transtype");
        selector.add("iscommitbe");
        selector.add("billstatus");
        selector.add("paidstatus");
        selector.add("usage");
        selector.add("payeename");
        selector.add("recaccbankname");
        selector.add("payeebanknum");
        selector.add("recprovince");
        selector.add("reccountry");
        selector.add("reccity");
        selector.add("agentpayeraccount");
        selector.add("paymentchannel");
        selector.add("paymentidentify");
        selector.add("currency");
        selector.add("actpayamt");
        selector.add("settletype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Collects the distinct primary keys of the agent payer accounts, skipping bills that have
        // none, so account statuses are fetched once per batch rather than once per bill; it
        // streams the inherited dataEntities array.
        Set<Object> agentPayerAccountSet = Arrays.stream(dataEntities)
                .filter(d -> d.getDataEntity().getDynamicObject("agentpayeraccount") != null)
                .map(d -> d.getDataEntity().getDynamicObject("agentpayeraccount").getPkValue())
                .collect(Collectors.toSet());
        // 获取所有交易处理单的代付付款账户状态
        Map<Object, String> accountStatusMap = new HashMap<>(dataEntities.length);
        // With no account keys the map stays empty and no query is issued; bills without an
        // account fail the channel gate later anyway.
        if (!agentPayerAccountSet.isEmpty()) {
            DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks", "id,acctstatus",
                    new QFilter("id", "in", agentPayerAccountSet).toArray());
            // Maps each account id to its acctstatus string; later lookups use the bill's account
            // primary key as the key.
            accountStatusMap = accounts.stream().collect(Collectors.toMap(e -> e.get("id"), e -> e.getString("acctstatus")));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String transType = (String) info.get("transtype");
            // Paid status comes from the stored record rather than the in-memory entity, at the
            // cost of one query per bill.
            DynamicObject transBill = QueryServiceHelper.queryOne("ifm_transhandlebill", "paidstatus", new QFilter[]{new QFilter("id", "=", info.getPkValue())});
            String paidStatus = transBill.getString("paidstatus");
            // 1.0 交易类型为内部代付，联动支付才能操作
            if (!TransTypeEnum.isAgentPay(transType) && !TransTypeEnum.isLinkagePAY(transType)) {
                // Gates run in order: transaction type, paid status, payment identity, then
                // channel and interface; each gate failure adds one error and skips the remaining
                // checks for that bill.
                addErrorMessage(dataEntity, ResManager.loadKDString("只有业务类型为内部代付或联动支付的单据才能提交银企。", "TransHandleBillPayValidator_2", "tmc-ifm-business", new Object[]{}));
            }
            // 2.0 待付款状态才能操作
            else if (!TransBillPaidStatusEnum.WAITING.getValue().equals(paidStatus)) {
                // Reached only for agent-pay or linkage-pay types; any paid status other than
                // WAITING, including null, is rejected.
                addErrorMessage(dataEntity,ResManager.loadKDString("只有待付款的单据才能提交银企。", "TransHandleBillPayValidator_1", "tmc-ifm-business", new Object[]{}));
            } else {
                // 3.0 包含被动付款的单据不支持提交银企平台。
                DynamicObject paymentIdenty = info.getDynamicObject("paymentidentify");
                // A payment identity whose type is "1" counts as passive payment and is blocked; a
                // missing identity passes on to the channel check.
                if (EmptyUtil.isNoEmpty(paymentIdenty) && "1".equals(paymentIdenty.getString("type"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("付款标识为被动付款，不能提交银企。", "TransHandleBillPayValidator_9", "tmc-ifm-business", new Object[]{}));
                } else {
                    DynamicObject agentPayerAccount = info.getDynamicObject("agentpayeraccount");
                    // 5.0 支付渠道为银企互连，且开户银行已开通支付接口，才允许提交银企
                    String paymentChannel = info.getString("paymentchannel");
                    // 针对过滤出来通过付款账户过滤掉没有开通银行接口的账户
                    if (PaymentChanEnum.BEI.getValue().equals(paymentChannel) && agentPayerAccount != null && agentPayerAccount.getBoolean("issetbankinterface")) {
                        // The status comes from the batch map; an account absent from the map
                        // yields null and is not treated as closed. This uses addMessage rather
                        // than addErrorMessage, and the checks below still run.
                        if (BankAcctStatusEnum.CLOSED.getValue().equals(accountStatusMap.get(agentPayerAccount.getPkValue()))) {
                            addMessage(dataEntity, String.format(ResManager.loadKDString("账户%1$s当前状态为已销户，暂无法进行业务处理。", "TransHandleBillPayValidator_12", "tmc-ifm-business", new Object[]{}), agentPayerAccount.getString("number")));
                        }
                        // 结算方式如果是银行承兑汇票，商业承兑汇票，支票不支持提交至银企
                        DynamicObject settleType = info.getDynamicObject("settletype");
                        // Any settlement type code that the enum helpers classify as bank or
                        // business acceptance, promissory or check is refused; a bill with no
                        // settlement type skips this check.
                        if (EmptyUtil.isNoEmpty(settleType) && (SettleMentTypeEnum.isBankOrBusiness(settleType.getString("settlementtype")) || SettleMentTypeEnum.isPromissory(settleType.getString("settlementtype")) || SettleMentTypeEnum.isCheck(settleType.getString("settlementtype")))) {
                            addErrorMessage(dataEntity, IfmBusResourceEnum.TransHandleBillPayValidator_11.loadKDString());
                        }
                        // 转账附言为空，无法提交银企直连
                        if (EmptyUtil.isEmpty(info.getString("usage"))){
                            // Each payee field below is checked independently, so a bill missing
                            // both usage and payee name collects two errors.
                            addErrorMessage(dataEntity, ResManager.loadKDString("转账附言为空，无法提交银企直连。", "TransHandleBillPayValidator_3", "tmc-ifm-business", new Object[]{}));
                        }
                        if (EmptyUtil.isEmpty(info.getString("payeename"))){
                            addErrorMessage(dataEntity, ResManager.loadKDString("收款人名称为空，不能提交银企。", "TransHandleBillPayValidator_10", "tmc-ifm-business", new Object[]{}));
                        }
                        if (EmptyUtil.isEmpty(info.getString("recaccbankname"))){
                            addErrorMessage(dataEntity, ResManager.loadKDString("收款人实名为空，不能提交银企","TransHandleBillPayValidator_4", "tmc-ifm-business", new Object[]{}));
                        }
                        if (EmptyUtil.isEmpty(info.getString("payeebanknum"))){
                            addErrorMessage(dataEntity, ResManager.loadKDString("收款账号为空，不能提交银企","TransHandleBillPayValidator_5", "tmc-ifm-business", new Object[]{}));
                        }
                        if (EmptyUtil.isEmpty(info.getString("recprovince"))){
                            addErrorMessage(dataEntity, ResManager.loadKDString("收款方省为空，不能提交银企","TransHandleBillPayValidator_6", "tmc-ifm-business", new Object[]{}));
                        }
                        if (EmptyUtil.isEmpty(info.getString("reccity"))){
                            addErrorMessage(dataEntity, ResManager.loadKDString("收款方市为空，不能提交银企","TransHandleBillPayValidator_7", "tmc-ifm-business", new Object[]{}));
                        }
                        if (EmptyUtil.isEmpty(info.getString("reccountry"))){
                            addErrorMessage(dataEntity, ResManager.loadKDString("收款方国家为空，不能提交银企","TransHandleBillPayValidator_8", "tmc-ifm-business", new Object[]{}));
                        }
                    } else {
                        // One message covers three cases: channel not BEI, no agent payer account,
                        // or an account whose issetbankinterface flag is false.
                        addErrorMessage(dataEntity, ResManager.loadKDString("付款账户开通银行接口且支付渠道为银企互联，才能提交银企！", "TransHandleBillPayValidator_0", "tmc-ifm-business", new Object[]{}));
                    }
                }
            }
        }
    }
}
