/*
 * On save, checks pay acceptance bills in two stages by transaction type. Linkage-pay bills need a
 * settlement type with is_linkage_payment enabled, and both the agent payer account and the member
 * bank account must be set. Linkage-pay and agent-pay bills whose source type is cas_paybill are
 * then compared with the source payment bill, loaded by sourcebillid. The compared values are the
 * actual pay amount, the currency, one payee name chosen by payment channel, and the payee account
 * number. Each mismatch adds its own error and the checks continue, so one bill can collect
 * several messages.
 */
package kd.tmc.ifm.business.validator.payacceptancebill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifm.enums.PaymentChanEnum;
import kd.tmc.ifm.enums.TransTypeEnum;

public class PayAcceptanceSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Lists every field validate reads, including those compared with the source payment bill.
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("billstatus");
        selector.add("sourcebilltype");
        selector.add("sourcebillid");
        selector.add("sourcebillnumber");
        selector.add("settletype");
        selector.add("transtype");
        selector.add("agentpayeraccount");
        selector.add("bankaccount"); // 成员单位银行账号
        selector.add("actpayamt"); // 实付款金额
        selector.add("currency"); // 结算币别
        selector.add("recaccbankname");
        selector.add("payeename");
        selector.add("payeebanknum"); // 收款账号
        selector.add("paymentchannel"); // 支付渠道
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject data = dataEntity.getDataEntity();

            DynamicObject settleType = data.getDynamicObject("settletype");
            String transType = data.getString("transtype");

            // The three linkage checks are independent, so a bill that fails all of them gets
            // three errors.
            if (TransTypeEnum.isLinkagePAY(transType)) {

                // A null settlement type is treated the same as one without linkage payment
                // enabled.
                if (settleType == null || !settleType.getBoolean("is_linkage_payment"))
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("结算方式未启用联动支付，不支持联动支付。", "PayAcceptanceSaveValidator_0", "tmc-ifm-business",
                                    new Object[0]));

                if (data.getDynamicObject("agentpayeraccount") == null)
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("交易类型为联动支付，结算中心银行账号必填。", "PayAcceptanceSaveValidator_1", "tmc-ifm-business",
                                    new Object[0]));

                if (data.getDynamicObject("bankaccount") == null)
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("交易类型为联动支付，成员单位银行账号必填。", "PayAcceptanceSaveValidator_2", "tmc-ifm-business",
                                    new Object[0]));

            }

            // This second stage covers both linkage pay and agent pay; other transaction types
            // skip it.
            if (TransTypeEnum.isLinkagePAY(transType) || TransTypeEnum.isAgentPay(transType)) {

                String sourceType = data.getString("sourcebilltype");
                long sourceBillId = data.getLong("sourcebillid");

                // Any other source type skips the whole comparison.
                if ("cas_paybill".equals(sourceType)) {

                    // Queries only the five fields compared below.
                    DynamicObject paymentBill = QueryServiceHelper.queryOne("cas_paybill",
                            "actpayamt,currency,recaccbankname,payeename,payeebanknum",
                            new QFilter[]{new QFilter("id", "=", sourceBillId)});

                    BigDecimal casAmt = paymentBill.getBigDecimal("actpayamt");
                    BigDecimal ifmAmt = data.getBigDecimal("actpayamt");
                    // compareTo ignores scale where equals would not. For example, 100.0 and
                    // 100.00 compare as equal here.
                    if (casAmt.compareTo(ifmAmt) != 0)
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("付款金额和付款处理单的付款金额不一致，请检查。", "PayAcceptanceSaveValidator_3", "tmc-ifm-business",
                                        new Object[0]));

                    // The queried currency comes back as an id read with getLong, while on the
                    // bill it is a reference object, so its "id" is taken for the comparison.
                    long casCurrId = paymentBill.getLong("currency");
                    long ifmCurrId = data.getDynamicObject("currency").getLong("id");
                    if (casCurrId != ifmCurrId)
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("付款币种和付款处理单的币种不一致，请检查。", "PayAcceptanceSaveValidator_4", "tmc-ifm-business",
                                        new Object[0]));

                    String casRecName = paymentBill.getString("recaccbankname");
                    String ifmRecName = data.getString("recaccbankname");

                    String casPeeName = paymentBill.getString("payeename");
                    String ifmPeeName = data.getString("payeename");

                    // The payment channel chooses which name is compared. BEI compares payeename;
                    // every other channel compares recaccbankname. Each bill gets exactly one name
                    // check.
                    boolean isBei = PaymentChanEnum.BEI.getValue().equals(data.getString("paymentchannel"));

                    if (isBei && !casPeeName.equals(ifmPeeName))
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("收款人户名和付款处理单的收款人户名不一致，请检查。",
                                        "PayAcceptanceSaveValidator_5", "tmc-ifm-business", new Object[0]));

                    if (!isBei && !casRecName.equals(ifmRecName))
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("收款人名称和付款处理单的收款人名称不一致，请检查。",
                                        "PayAcceptanceSaveValidator_6", "tmc-ifm-business", new Object[0]));

                    String casAcountNum = paymentBill.getString("payeebanknum");
                    String ifmAcountNum = data.getString("payeebanknum");

                    // The account number is compared for every channel, as an exact,
                    // case-sensitive string match.
                    if (!casAcountNum.equals(ifmAcountNum))
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("收款账号和付款处理单的收款账号不一致，请检查。",
                                        "PayAcceptanceSaveValidator_7", "tmc-ifm-business", new Object[0]));
                }
            }

        }

    }
}
