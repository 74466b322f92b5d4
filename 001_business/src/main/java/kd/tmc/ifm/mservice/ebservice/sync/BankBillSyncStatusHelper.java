package kd.tmc.ifm.mservice.ebservice.sync;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;

/**
 * Writes the payment result of a transfer handle bill back to the member unit's cash-management pay bill
 * (cas_paybill) it was accepted from.
 */
public class BankBillSyncStatusHelper {

    /**
     * The write-back of a transfer bill to a pay bill: the transfer bill's paidstatus and bankreturnmsg, with the
     * check flag that identifies the payment.
     */
    public static SyncStatusInfo getSyncStatusInfo(Long transBillId, Long casPayBillId, String bankCheckFlag) {
        DynamicObject transBill = QueryServiceHelper.queryOne("ifm_transhandlebill", "paidstatus,bankreturnmsg",
                new QFilter("id", "=", transBillId).toArray());
        SyncStatusInfo info = new SyncStatusInfo();
        info.setBillId(casPayBillId);
        info.setBankCheckFlag(bankCheckFlag);
        if (transBill != null) {
            info.setPayStatus(transBill.getString("paidstatus"));
            info.setMessage(transBill.getString("bankreturnmsg"));
        }
        return info;
    }

    /**
     * Writes bankpaystatus, and when given bankreturnmsg and bankcheckflag, to the pay bill (the one passed, else the
     * stored cas_paybill of info.getBillId()); with confirmReceipt the listed details are marked receipt-confirmed
     * (isreceiptconfirmed).
     */
    public static void syncPaymentBill(SyncStatusInfo info, DynamicObject casPayBill, List<Long> detailIds,
                                       boolean confirmReceipt) {
        DynamicObject payBill = casPayBill != null ? casPayBill
                : BusinessDataServiceHelper.loadSingle(info.getBillId(), "cas_paybill");
        if (payBill != null) {
            payBill.set("bankpaystatus", info.getPayStatus());
            if (EmptyUtil.isNoEmpty(info.getMessage())) {
                payBill.set("bankreturnmsg", info.getMessage());
            }
            if (EmptyUtil.isNoEmpty(info.getBankCheckFlag())) {
                payBill.set("bankcheckflag", info.getBankCheckFlag());
            }
            SaveServiceHelper.save(new DynamicObject[]{payBill});
        }
        if (confirmReceipt && EmptyUtil.isNoEmpty(detailIds)) {
            DynamicObject[] details = BusinessDataServiceHelper.load("ifm_transdetail", "id,isreceiptconfirmed",
                    new QFilter("id", "in", detailIds).toArray());
            for (DynamicObject detail : details) {
                detail.set("isreceiptconfirmed", Boolean.TRUE);
            }
            SaveServiceHelper.save(details);
        }
    }
}
