/*
 * Undoes an audited acceptance bill. For each bill it sets the business status back to accepting
 * and deletes the financial transaction bill whose "sourcebillid" points to it. The same clean-up
 * runs both in normal processing and when the operation hits an exception.
 */
package kd.tmc.ifm.business.opservice.payacceptancebill;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.enums.PayAcceptBizStatusEnum;

/**
 * 承兑申请单： 反审核之后，删除金融交易单
 */
public class PayAcceptanceUnAuditService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 删除生成的金融交易单
        deleteTransHandleBill(dynamicObjects);
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // Runs the superclass handling first, then deletes the transaction bills so a failed
        // unaudit leaves none behind.
        super.handlerException(dataEntities);
        // 删除生成的金融交易单
        deleteTransHandleBill(dataEntities);
    }

    private void deleteTransHandleBill(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Sets the status on the in-memory bill only; this method does not save the acceptance
            // bill.
            dynamicObject.set("bizstatus", PayAcceptBizStatusEnum.ACCEPTING.getValue());
            QFilter qf = new QFilter("sourcebillid", "=",dynamicObject.getPkValue());
            // Loads only one transaction bill for each source bill; when none exists, the source
            // bill is skipped.
            DynamicObject transBill = BusinessDataServiceHelper.loadSingle("ifm_transhandlebill", "id,billstatus", qf.toArray());
            if (transBill != null) {
                // Deletes through the "delete" operation rather than directly, and a failure
                // throws, stopping the remaining bills in the loop.
                TmcOperateServiceHelper.execOperate("delete", "ifm_transhandlebill",
                        new Object[] {transBill.getPkValue()},
                        OperateOption.create());
            }
        }
    }
}
