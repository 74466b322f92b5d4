/*
 * Validates saving a payment transaction handling bill. For each bill the checks form a chain, and
 * each failure ends that bill's checks, except the payer and payee account currency checks at the
 * end, which can both report. The order is: no other live bill from the same source entry, actual
 * pay amount present, TransBillHelper currency and amount check, payer account and currency
 * present, payer account supports the currency, and finally the payee account supports it when
 * that account is linked to an internal account.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.resources.IfmBusResourceEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.helper.TransBillHelper;

/**
 * @description 交易处理单-保存校验
 */
public class TransHandleBillSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("transtype");
        selector.add("payeeacctbank");
        selector.add("payeracctbank");
        selector.add("currency");
        selector.add("actpayamt");
        selector.add("unmatchamountpay");
        selector.add("matchamountpay");
        selector.add("matchflag");
        selector.add("payeename");
        selector.add("paymentidentify");
        selector.add("bankcheckflag");
        selector.add("beibankcheckflag");
        selector.add("sourcebillid");
        selector.add("sourcebillentryid");
        selector.add("sourcebilltype");
        selector.add("paidstatus");
        selector.add("recaccbankname");
        selector.add("payeebanknum");
        selector.add("paymentchannel");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject billDO = dataEntity.getDataEntity();
            // 1.校验付款处理单重复
            QFilter filter = new QFilter("sourcebillid","=",billDO.getLong("sourcebillid"))
                    .and(new QFilter("sourcebillentryid", "=", billDO.getLong("sourcebillentryid")))
                    .and(new QFilter("id", "!=", billDO.getPkValue()))
                    // 已拒绝、已退票的单据除外，其他状态已存在则提示“付款交易处理单已生成，请勿重复操作。”
                    .and(new QFilter("paidstatus", "not in", Arrays.asList(TransBillPaidStatusEnum.REFUSED.getValue(), TransBillPaidStatusEnum.RETURNTICKET.getValue())));
            // Example: an existing bill for the same source bill and entry in REFUSED state does
            // not block the save, but one in any other status does; the bill's own id is excluded
            // so that re-saving it passes.
            boolean isExist = QueryServiceHelper.exists("ifm_transhandlebill", new QFilter[]{ filter });
            if (isExist) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款交易处理单已生成，请勿重复操作。", "TransHandleBillSaveValidator_5", "tmc-ifm-business", new Object[]{}));
            } else {
                // 实付金额 不能为空
                BigDecimal actPayamt = billDO.getBigDecimal("actpayamt");
                // A null actual pay amount stops the remaining checks for this bill.
                if (EmptyUtil.isEmpty(actPayamt)) {
                    addErrorMessage(dataEntity, IfmBusResourceEnum.TransHandleBillSaveValidator_6.loadKDString());
                } else {
                    // 2.币种、金额校验
                    String checkMsg = TransBillHelper.checkCurrencyAmt(billDO);
                    if (EmptyUtil.isNoEmpty(checkMsg)) {
                        // A non-empty result from the helper is reported verbatim and ends the
                        // checks for this bill.
                        addErrorMessage(dataEntity,checkMsg);
                    }else {
                        // 3.付款账户币种校验
                        DynamicObject accDO = billDO.getDynamicObject("payeracctbank");
                        if (accDO == null) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("付款账户不能为空", "TransHandleBillSaveValidator_1", "tmc-ifm-business", new Object[]{}));
                        } else {
                            // The account's currencies form a multi-valued collection, and each
                            // row holds the currency in fbasedataid.
                            DynamicObjectCollection accCcys = accDO.getDynamicObjectCollection("currency");
                            DynamicObject currencyDO = billDO.getDynamicObject("currency");
                            if (currencyDO == null) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("付款币种不能为空", "TransHandleBillSaveValidator_2", "tmc-ifm-business", new Object[]{}));
                            } else {
                                // Passes if any account currency row has the bill currency's
                                // primary key; for example, an account holding CNY and USD accepts
                                // a USD bill. A failure here does not stop the payee check below.
                                if ((accDO != null) && !accCcys.stream().anyMatch(o -> {
                                    DynamicObject item = o.getDynamicObject("fbasedataid");
                                    return item.getPkValue().equals(currencyDO.getPkValue());
                                })) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("付款账户币种和付款币种不一致", "TransHandleBillSaveValidator_3", "tmc-ifm-business", new Object[]{}));
                                }

                                // 4.校验收款账户币种
                                Long payeeAccountId = billDO.get("payeeacctbank") == null?0L:Long.parseLong(billDO.get("payeeacctbank").toString());
                                // A missing payee account was turned into 0L on the line above,
                                // before this emptiness check.
                                if (!EmptyUtil.isEmpty(payeeAccountId)){
                                    QFilter qFilter = new QFilter("id","=",payeeAccountId);
                                    // Only id, currency and inneracct are read, and the first row
                                    // is used when the account exists.
                                    DynamicObjectCollection payeeAccts = QueryServiceHelper.query("bd_accountbanks", "id,currency,inneracct",  new QFilter[]{qFilter} );
                                    if (EmptyUtil.isNoEmpty(payeeAccts)){
                                        DynamicObject payeeAcct = payeeAccts.get(0);
                                        // 收款账户关联内部账户时才校验币种
                                        if (EmptyUtil.isNoEmpty(payeeAcct.get("inneracct"))){
                                            // The currency collection is taken from the full
                                            // account loaded by loadSingleFromCache and matched
                                            // the same way as for the payer account.
                                            DynamicObjectCollection payeeAccCcys = BusinessDataServiceHelper.loadSingleFromCache(payeeAccountId, "bd_accountbanks").getDynamicObjectCollection("currency");
                                            if (!payeeAccCcys.stream().anyMatch(o -> {
                                                DynamicObject item = o.getDynamicObject("fbasedataid");
                                                return item.getPkValue().equals(currencyDO.getPkValue());
                                            })) {
                                                // This can be reported together with the payer
                                                // account currency error for the same bill.
                                                addErrorMessage(dataEntity, ResManager.loadKDString("收款账户币种和付款币种不一致", "TransHandleBillSaveValidator_4", "tmc-ifm-business", new Object[]{}));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }

        }
    }

}
