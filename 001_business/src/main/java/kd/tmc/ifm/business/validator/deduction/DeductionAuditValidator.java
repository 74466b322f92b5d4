/*
 * Checks each deduction bill before audit and records errors on the bill instead of throwing, so
 * one bill can collect both messages. The first check fails when the real amount already reaches
 * or exceeds the receive amount, since nothing is left to deduct. The second check fails when no
 * detail row is waiting for payment or has failed payment. getSelector lists the fields loaded for
 * these checks.
 */
package kd.tmc.ifm.business.validator.deduction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifm.enums.PayStatusEnum;

public class DeductionAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        // validate reads realamount, receiveamount, receivecurrency, entryentity and each row's
        // paystatus, and all of these are in this list.
        List<String> selector = new ArrayList<>(20);
        selector.add("entryentity");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        selector.add("paystatus");
        selector.add("sourceentryid");
        selector.add("receiveamount");
        selector.add("payamount");
        selector.add("returncomment");
        selector.add("realamount");
        selector.add("receivecurrency");
        selector.add("bizdate");
        selector.add("comment");
        selector.add("billno");
        selector.add("beibankcheckflag");
        selector.add("scorg");
        selector.add("paybankaccount");
        selector.add("payeename");
        selector.add("payeebanknum");
        selector.add("payeebank");
        selector.add("createtime");
        selector.add("creator");
        selector.add("deductiontype");
        selector.add("payeetype");
        selector.add("paybank");
        selector.add("payee");
        selector.add("payeeaccountbank");
        selector.add("receivecompany");
        selector.add("receiveaccount");
        selector.add("payeebankname");
        selector.add("center");
        selector.add("paymentidentify");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntitys){
            DynamicObject data = dataEntity.getDataEntity();
            BigDecimal realAmt = data.getBigDecimal("realamount");
            BigDecimal amout = data.getBigDecimal("receiveamount");
            DynamicObject currency = data.getDynamicObject("receivecurrency");
            // Equal amounts also fail. With a real amount of 100 and a receive amount of 100 the
            // error is added, while 60 against 100 passes.
            if(realAmt.compareTo(amout) >= 0){
                // The real amount is shown at the currency's amtprecision. For example, a
                // precision of 2 shows 100 as 100.00.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("实际扣款金额为[%s]，未扣款金额为0",
                        "DeductionAuditValidator_0", "tmc-ifm-business",
                        realAmt.setScale(currency.getInt("amtprecision"))));
            }
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            // Only rows whose paystatus equals the WAIT or FAILED value are counted. Rows in any
            // other status are ignored.
            long count = entrys.stream().filter( o -> {
                return PayStatusEnum.WAIT.getValue().equals(o.getString("paystatus")) || PayStatusEnum.FAILED.getValue().equals(o.getString("paystatus"));
            }).count();
            // An empty entry collection also gives a count of 0, so it is rejected here.
            if(count == 0){
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("扣款明细中不存在待付款或付款失败状态的分录",
                                "DeductionAuditValidator_1", "tmc-ifm-business"));
            }
        }
    }
}
