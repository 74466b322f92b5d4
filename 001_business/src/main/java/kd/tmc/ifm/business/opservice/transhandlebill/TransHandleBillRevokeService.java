/*
 * Revokes transfer bills. For each bill, it cancels the journal when the transaction type books
 * journals or the bill is a custody passive payment, then reverts the bill's fund-flow details.
 * After the loop, all bills are deleted in one "delete" operation on ifm_transhandlebill. A
 * journal cancellation failure throws a business exception carrying its message, so the batch
 * delete is never reached.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

/**
 * @Description 撤销
 **/

public class TransHandleBillRevokeService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(TransHandleBillRevokeService.class);


    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // transtype is needed by cancelJournal to decide whether a journal exists to cancel.
        selector.add("transtype");
        selector.add("paymentidentify");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (DynamicObject transBill : dataEntities) {
            // 取消日记账
            cancelJournal(transBill);
            // 资金流水置废
            TransDetailService.revertTransDetail(transBill);
            // Ids are only collected inside the loop. The delete runs once for the whole batch
            // after every bill has been reverted.
            ids.add(transBill.getLong("id"));
        }
        // 删除资金转账单
        TmcOperateServiceHelper.execOperate("delete", "ifm_transhandlebill",
                ids.toArray(), OperateOption.create());
    }

    private void cancelJournal(DynamicObject transBill) {
        // 只有托管内部转账、托管被动付款才生成日记账
        String transType = transBill.getString("transtype");
        // Only these bill kinds had journals booked, so other bills skip cancellation.
        if (JournalBookHelper.isBookJournalType(transType) || TransBillHelper.isTranPassivePay(transBill)) {
            Long transId = transBill.getLong("id");
            Map<Long, String> failedMap = JournalBookHelper.cancelJournal(transBill.getDataEntityType().getName(),
                    Collections.singletonList(transId));
            // A null map, or no message for this bill, means the cancellation succeeded. Any
            // message aborts the revoke with that text.
            if (failedMap != null && EmptyUtil.isNoEmpty(failedMap.get(transId))) {
                throw new KDBizException(failedMap.get(transId));
            }
        }
    }

}
