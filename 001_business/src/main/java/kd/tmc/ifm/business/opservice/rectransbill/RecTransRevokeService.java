/*
 * Revokes receipt transaction bills one at a time. For each bill it cancels the journal entries
 * booked for it, reverts its transaction details through TransDetailService, and then runs the
 * delete operation on ifm_rectransbill for that single id. Journal cancellation runs first and
 * throws on failure, so a bill whose journal cannot be cancelled is neither reverted nor deleted.
 */
package kd.tmc.ifm.business.opservice.rectransbill;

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
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

/**
 * 收款事项撤销操作
 */
public class RecTransRevokeService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(RecTransRevokeService.class);

	@Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("transtype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject transBill : dataEntities) {
            List<Long> ids = new ArrayList<>(4);
            ids.add(transBill.getLong("id"));
            // 日记帐处理
            cancelJournal(transBill);
            // 交易明细处理
            TransDetailService.revertTransDetail(transBill);
            //内部收款主信息删除
            TmcOperateServiceHelper.execOperate("delete", "ifm_rectransbill", ids.toArray(), OperateOption.create());
        }
    }
    //取消记账
    private void cancelJournal( DynamicObject transBill) {
        Long transId=transBill.getLong("id");
        Map<Long, String> failedMap = JournalBookHelper.cancelJournal(transBill.getDataEntityType().getName(), Collections.singletonList(transId));
    	
    	// The helper returns a map from bill id to error message. A non-empty message for this id
    	// aborts the revoke with that message as a business exception, before any detail is
    	// reverted.
    	if (failedMap != null && EmptyUtil.isNoEmpty(failedMap.get(transId))) {
            throw new KDBizException(failedMap.get(transId));
        }

    }
}
