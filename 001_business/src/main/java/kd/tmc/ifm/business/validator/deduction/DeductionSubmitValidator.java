/*
 * Checks a deduction bill before submission and records every failed rule as an error message on
 * that bill, rather than stopping at the first one. getSelector names the properties the checks
 * read. validate then takes each bill through the total-amount limits, a helper check of its
 * transaction details, rules that depend on the deduction type, the settlement types its payment
 * account allows, the bank-enterprise payee data, and finally each entry row. A flag set during
 * the bank-enterprise step is read later in the row loop, so those two steps must stay in this
 * order.
 */
package kd.tmc.ifm.business.validator.deduction;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.resource.TmcBizResource;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.DeductionTypeEnum;
import kd.tmc.ifm.enums.PaymentChanEnum;
import kd.tmc.ifm.helper.TransBillHelper;

import org.apache.commons.lang.StringUtils;

public class DeductionSubmitValidator extends AbstractTmcBizOppValidator {
    /**
     * Returns the property keys that validate reads. The list mixes header keys with the entry-row
     * keys payamount and transfercomment, so a key added to validate must also be added here.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("receiveamount");
        selector.add("payamount");
        selector.add("transfercomment");
        selector.add("payeetype");
        selector.add("deductiontype");
        selector.add("scorg");
        selector.add("paybankaccount");
        selector.add("paybank");
        selector.add("payeeaccountbank");
        selector.add("payee");
        selector.add("payeename");
        selector.add("payeebanknum");
        selector.add("receivecompany");
        selector.add("receiveaccount");
        selector.add("paymentchannel");
        selector.add("recaccbankname");
        selector.add("recbanknumber");
        selector.add("payeebank");
        selector.add("settletype");
        selector.add("openorg");
        selector.add("paymentidentify");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        selector.add("receivecurrency");
        selector.add("iscrosspay");
        return selector;
    }

    /**
     * Each bill is checked independently, and no check returns early. One bill can therefore
     * collect several messages, such as a zero total together with missing payer fields.
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String deductionType = dataEntity.getString("deductiontype");
            // 收款总金额不能为0
            if (dataEntity.getBigDecimal("receiveamount").compareTo(BigDecimal.ZERO) == 0) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("收款总金额不能为0，请至少维护一条扣款明细。"
                        , "DeductionSubmitValidator_0", "tmc-ifm-business", new Object[0]));
            }
            //收款总金额不能超过最大金额
            if (dataEntity.getBigDecimal("receiveamount").compareTo(Constants.MAX_AMOUNT) > 0) {
                this.addErrorMessage(extendedDataEntity, new TmcBizResource().checkAmountMaxValue(dataEntity.getDataEntityType().getProperties().get("receiveamount").getDisplayName().getLocaleValue()));
            }
            // The helper returns a ready-made message string, and a non-empty result means the
            // transaction detail check failed; the text is added unchanged.
            String checkResult = TransBillHelper.checkTranDetailToDeduction(dataEntity);
            if(EmptyUtil.isNoEmpty(checkResult)){
                //交易明细校验未通过
                this.addErrorMessage(extendedDataEntity, checkResult);
            }
            // The settlement-centre agent type requires payee type, payment identity, payer
            // organisation, payment account and payment bank, and each missing one adds its own
            // message.
            if (DeductionTypeEnum.CENTER_AGENT.getValue().equals(deductionType)) {
                // 扣款类型为结算中心代付，收款人类型必录
                if (EmptyUtil.isEmpty(dataEntity.getString("payeetype"))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("扣款类型为结算中心代付，收款人类型必录。"
                            , "DeductionSubmitValidator_2", "tmc-ifm-business", new Object[0]));
                }

                if (EmptyUtil.isEmpty(dataEntity.getDynamicObject("paymentidentify"))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("扣款类型为结算中心代付，付款标识必录。"
                            , "DeductionSubmitValidator_16", "tmc-ifm-business", new Object[0]));
                }

                if (EmptyUtil.isEmpty(dataEntity.getString("scorg"))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("扣款类型为结算中心代付，付款人必录。"
                            , "DeductionSubmitValidator_3", "tmc-ifm-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(dataEntity.getString("paybankaccount"))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("扣款类型为结算中心代付，付款账号必录。"
                            , "DeductionSubmitValidator_4", "tmc-ifm-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(dataEntity.getString("paybank"))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("扣款类型为结算中心代付，付款银行必录。"
                            , "DeductionSubmitValidator_5", "tmc-ifm-business", new Object[0]));
                }
            } else {
                // For every other deduction type, a payment identity is optional, but one whose
                // type field is "0" is rejected. This message reuses a resource key with the
                // DeductionSaveValidator prefix.
                DynamicObject payIdenty = dataEntity.getDynamicObject("paymentidentify");

                if (payIdenty != null && "0".equals(payIdenty.getString("type"))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("扣款类型非结算中心代付，付款标识不支持主动付款。"
                            , "DeductionSaveValidator_3", "tmc-ifm-business", new Object[0]));
                }
            }
            // Stays false unless the bill is the settlement-centre agent type, its payment account
            // has issetbankinterface set and the channel is PaymentChanEnum.BEI; only then does
            // the row loop require a transfer comment.
            boolean isCheckEntryComment = false; //是否校验转账附言
            if (DeductionTypeEnum.CENTER_AGENT.getValue().equals(deductionType)) {
                DynamicObject payBankAccount = dataEntity.getDynamicObject("paybankaccount");
                DynamicObject settleType = dataEntity.getDynamicObject("settletype");
                // An account with no settlement types, or no account at all, places no limit on
                // the bill's settlement type, and the block is skipped.
                DynamicObjectCollection settlementTypes = payBankAccount == null ? null : payBankAccount.getDynamicObjectCollection("settlementtype");
                if (settlementTypes != null && settlementTypes.size() > 0) {
                    Set<Object> settleTypeIds = settlementTypes.stream()
                            .map(o -> o.getDynamicObject("fbasedataid").getPkValue())
                            .collect(Collectors.toSet());
                    // The names are loaded only so the error message can list the allowed
                    // settlement types; the membership test itself compares primary keys from the
                    // account's collection.
                    Map<Object, DynamicObject> settleTypeMap = TmcDataServiceHelper.loadFromCache("bd_settlementtype", "id,name", new QFilter[]{new QFilter("id", "in", settleTypeIds)});
                    Set<Object> settleTypeNames = settleTypeMap.values().stream().map(o -> o.getString("name")).collect(Collectors.toSet());

                    // A bill with no settlement type passes this check. Example: the account
                    // allows ids {1, 2}, and a bill with settletype 3 fails, its message joining
                    // the two names with commas.
                    if (settleType != null && !settleTypeIds.contains(settleType.getPkValue())) {
                        this.addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("结算方式和付款账号限定结算方式[%s]不匹配，请修改。",
                                        "DeductionSubmitValidator_14", "tmc-ifm-business",
                                        StringUtils.join(settleTypeNames, ",")));
                    }
                }
                String paymentChannel = dataEntity.getString("paymentchannel");
                if (payBankAccount != null && payBankAccount.getBoolean("issetbankinterface")
                        && PaymentChanEnum.BEI.getValue().equals(paymentChannel)) {
                    //已开通银企且支付渠道为银企支付，收款人实名、收款行号、收款银行、收款账号必录
                    isCheckEntryComment = true;
                    // In bank-enterprise mode, the payee's real name, bank number, bank and
                    // account are each checked separately, so every missing field adds its own
                    // message.
                    String recaccBankName = dataEntity.getString("recaccbankname");
                    if (EmptyUtil.isEmpty(recaccBankName)) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("付款账号开通银企且支付渠道为银企支付，收款人实名必录。"
                                , "DeductionSubmitValidator_6", "tmc-ifm-business", new Object[0]));
                    }
                    String recBankNumber = dataEntity.getString("recbanknumber");
                    if (EmptyUtil.isEmpty(recBankNumber)) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("付款账号开通银企且支付渠道为银企支付，收款行号必录。"
                                , "DeductionSubmitValidator_7", "tmc-ifm-business", new Object[0]));
                    }
                    DynamicObject payeeBank = dataEntity.getDynamicObject("payeebank");
                    if (EmptyUtil.isEmpty(payeeBank)) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("付款账号开通银企且支付渠道为银企支付，收款银行必录。"
                                , "DeductionSubmitValidator_8", "tmc-ifm-business", new Object[0]));
                    } else {
                        // Country and city are read from the payee bank record rather than from
                        // the bill, and the bank's name is put into each message to show which
                        // bank needs fixing.
                        DynamicObject country = payeeBank.getDynamicObject("country");
                        String payBankName = payeeBank.getString("name");
                        if (EmptyUtil.isEmpty(country)) {
                            // Here the resource is loaded without arguments and String.format
                            // fills the [%s] with the bank name, whereas the settlement-type
                            // message passes its argument to loadKDString directly.
                            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("付款账号开通银企且支付渠道为银企支付，收款银行[%s]的国家地区不能为空。"
                                    , "DeductionSubmitValidator_9", "tmc-ifm-business", new Object[0]), payBankName));
                        }
                        // The province is required only when iscrosspay is false. Country and city
                        // are required in both cases.
                        boolean isCrossPay = dataEntity.getBoolean("iscrosspay");
                        String province = payeeBank.getString("provincetxt");
                        if (!isCrossPay && EmptyUtil.isEmpty(province)) {
                            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("付款账号开通银企且支付渠道为银企支付，收款银行[%s]的省份不能为空。"
                                    , "DeductionSubmitValidator_10", "tmc-ifm-business", new Object[0]), payBankName));
                        }
                        String city = payeeBank.getString("citytxt");
                        if (EmptyUtil.isEmpty(city)) {
                            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("付款账号开通银企且支付渠道为银企支付，收款银行[%s]的城市不能为空。"
                                    , "DeductionSubmitValidator_11", "tmc-ifm-business", new Object[0]), payBankName));
                        }
                    }
                    String payeeBankNum = dataEntity.getString("payeebanknum");
                    if (EmptyUtil.isEmpty(payeeBankNum)) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("付款账号开通银企且支付渠道为银企支付，收款账号必录。"
                                , "DeductionSubmitValidator_12", "tmc-ifm-business", new Object[0]));
                    }
                }
            }

            // Messages number the rows from one (i + 1), so the third row, at index 2, is reported
            // as row 3.
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject row = entryEntity.get(i);
                BigDecimal payAmt = row.getBigDecimal("payamount");
                // For the agent deduction type only EmptyUtil.isEmpty is applied, with no sign
                // test. Every other type also needs a strictly positive amount, so an amount of 0
                // or -5 adds a message.
                if (DeductionTypeEnum.AGENT_DEDUCTION.getValue().equals(deductionType)) {
                    // 扣款类型为代理扣款的，扣款明细金额不能为空
                    if (EmptyUtil.isEmpty(payAmt)) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行金额不能为0。",
                                "DeductionSubmitValidator_15", "tmc-ifm-business",
                                i + 1));
                    }
                } else {
                    //扣款明细金额大于0
                    if (EmptyUtil.isEmpty(payAmt) || payAmt.compareTo(BigDecimal.ZERO) <= 0) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行金额需大于0。",
                                "DeductionSubmitValidator_1", "tmc-ifm-business",
                                i + 1));
                    }
                }
                //扣款明细附言
                if (isCheckEntryComment && EmptyUtil.isEmpty(row.getString("transfercomment"))) {
                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("付款账号开通银企且支付渠道为银企支付，扣款明细第%s行转账附言必录。"
                            , "DeductionSubmitValidator_13", "tmc-ifm-business", new Object[0]), i + 1));
                }
            }
        }
    }
}
