package kd.tmc.ifm.business.opservice.payacceptancebill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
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

    /**
     * Marks the bills refused and saves them before afterProcess writes back to the cashier pay
     * bills.
     */
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 设置业务状态为已拒绝
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("bizstatus", PayAcceptBizStatusEnum.REFUSED.getValue());
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    @Override
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException {
        // 按源单id加载出纳付款单并回写退单信息
        // 付款单退单操作，需传入一个对象类型为付款单的数据包对象进行退单操作
        Set<Long> pkValueSet = new HashSet<>();
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> pkValueSet.add((Long) dynamicObject.get("sourcebillid")));
        DynamicObject[] casPayBills = BusinessDataServiceHelper.load(pkValueSet.toArray(),
                EntityMetadataCache.getDataEntityType("cas_paybill"));
        for (DynamicObject casPayBill : casPayBills) {
            // Every pay bill takes its reason, backuser and backdate from the first bill in the
            // batch.
            casPayBill.set("bankreturnmsg", dynamicObjects[0].get("reason"));
            casPayBill.set("backuser", dynamicObjects[0].get("backuser"));
            casPayBill.set("backdate", dynamicObjects[0].get("backdate"));
            casPayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            // The pay bill goes back to audited, with iscommitbe "0" and bankpaystatus set to a
            // single space.
            casPayBill.set("iscommitbe", "0");
            casPayBill.set("bankpaystatus", " ");
        }
        OperationResult opResult = null;
        try {
            opResult = TmcOperateServiceHelper.execOperate("chargebacksave", "cas_paybill",
                    casPayBills, OperateOption.create(), true);
        } catch (Exception e) {
            logger.error("退单操作时反写出纳付款单状态时出错。", e);
        }
        if (opResult != null && !opResult.isSuccess()) {
        }
    }
}
