/*
 * Handles the refund (bounce) of acceptance bills. process marks each bill refused and saves it.
 * afterProcess then finds each source cash pay bill ("cas_paybill") through "sourcebillid" and
 * copies the reason, back user and back date onto it. It also resets the pay bill's payment state
 * and saves it through the "chargebacksave" operation, so any failure there fails the whole
 * refund.
 */
package kd.tmc.ifm.business.opservice.payacceptancebill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.PayAcceptBizStatusEnum;

/**
 * 承兑申请单: 退票服务类
 */
public class PayAcceptanceBackService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayAcceptanceBackService.class);

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 设置业务状态为已拒绝
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("bizstatus", PayAcceptBizStatusEnum.REFUSED.getValue());
        }
        // The refused status is saved here, before afterProcess updates the pay bills.
        SaveServiceHelper.save(dynamicObjects);
    }

    @Override
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException {
        // 按源单id加载出纳付款单并回写退单信息
        // 付款单退单操作，需传入一个对象类型为付款单的数据包对象进行退单操作
        Map<Long, DynamicObject> backBills = new HashMap<>();
        // Keyed by source pay bill id; if two acceptance bills share one source, the later one in
        // the array wins.
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> backBills.put((Long) dynamicObject.get("sourcebillid"), dynamicObject));
        // Loads only pay bills that exist, so a missing source id gives no entry and no error
        // here.
        DynamicObject[] casPayBills = BusinessDataServiceHelper.load(backBills.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("cas_paybill"));
        for (DynamicObject casPayBill : casPayBills) {
            // Each pay bill takes its reason, backuser and backdate from its own acceptance bill.
            DynamicObject backBill = backBills.get((Long) casPayBill.getPkValue());
            casPayBill.set("bankreturnmsg", backBill.get("reason"));
            casPayBill.set("backuser", backBill.get("backuser"));
            casPayBill.set("backdate", backBill.get("backdate"));
            // Returns the pay bill to audited with the bank submission flag and the bank pay
            // status cleared, so it can be paid again.
            casPayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            casPayBill.set("iscommitbe", "0");
            casPayBill.set("bankpaystatus", " ");
        }
        OperationResult opResult = null;
        try {
            opResult = TmcOperateServiceHelper.execOperate("chargebacksave", "cas_paybill",
                    casPayBills, OperateOption.create(), true);
        } catch (Exception e) {
            logger.error("退单操作时反写出纳付款单状态时出错。", e);
            // Exceptions are logged with their cause and rethrown with only the message text.
            throw new KDBizException(e.getMessage());
        }
        // A result that did not succeed also fails the refund, using the result's summary message.
        if (opResult != null && !opResult.isSuccess()) {
            throw new KDBizException(opResult.getMessage());
        }
    }
}
