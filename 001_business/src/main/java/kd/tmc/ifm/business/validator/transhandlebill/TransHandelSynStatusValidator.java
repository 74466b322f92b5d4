/*
 * Checks transaction handle bills before their payment status is synced: a bill must be committed
 * to the bank-enterprise channel or already paid, and its source bill type must be
 * ifm_payacceptancebill. The two checks are independent, so one bill can receive both errors.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;

public class TransHandelSynStatusValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Only iscommitbe, paidstatus and sourcebilltype are read by validate below; the other
        // fields are loaded but not read here.
        List<String> sel = super.getSelector();
        sel.add("sourcebillid");
        sel.add("sourcebilltype");
        sel.add("iscommitbe");
        sel.add("paidstatus");
        sel.add("beibankcheckflag");
        sel.add("bankcheckflag");
        sel.add("transtype");
        sel.add("bankaccount");
        sel.add("commitbetime");
        return sel;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            boolean isCommitbe = data.getBoolean("iscommitbe");
            String paidStatus = data.getString("paidstatus");
            // Fails only when both hold: not committed and not paid; e.g. iscommitbe false with
            // paidstatus equal to PAID passes.
            if (!isCommitbe && !TransBillPaidStatusEnum.PAID.getValue().equals(paidStatus)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("请先确认付款或提交银企。", "TransHandelSynStatusValidator_0", "tmc-ifm-business", new Object[0]));
            }

            String sourceType = data.getString("sourcebilltype");
            // Exact string match, so a null or different source type fails.
            if (!"ifm_payacceptancebill".equals(sourceType)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("源单为内部结算受理单，才允许同步付款状态。", "TransHandelSynStatusValidator_1", "tmc-ifm-business", new Object[0]));
            }
        }
    }

}
