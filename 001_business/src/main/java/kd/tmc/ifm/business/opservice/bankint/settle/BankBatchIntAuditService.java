/*
 * Audits the interest bill that each entry row of a batch bank interest settlement list points to,
 * one bill per row. process walks every list and hands its entry collection to auditBankIntBills.
 * That method runs the "audit" operation on the "ifm_currentintbill_bank" bill named by the row's
 * intbillid. A failed audit does not stop the loop: the row is marked "fail", a reason goes into
 * intcomment, and the next row is tried.
 */
package kd.tmc.ifm.business.opservice.bankint.settle;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * @description: 银行批量利息结算清单提交-下推结息单后操作-结息单审核
 */
public class BankBatchIntAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Adds the header and entry fields this service reads or writes to the fields the base
        // selector already loads.
        List<String> selector = super.getSelector();
        selector.add("bizdate");
        selector.add("entry");
        selector.add("inneracct");
        selector.add("sourceentryid");
        selector.add("interestamt");
        selector.add("currency");
        selector.add("company");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("intdays");
        selector.add("intdetail_tag");
        selector.add("inttype");
        selector.add("settlecenter");
        selector.add("org");
        selector.add("rate");
        selector.add("principle");
        selector.add("intbillid");
        selector.add("intcomment");
        selector.add("intdetailnum");
        selector.add("intobject");
        selector.add("intsource");
        selector.add("actualinstamt");
        selector.add("status");
        selector.add("biztype");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
            this.auditBankIntBills(entry);
        }
    }

    private void auditBankIntBills(DynamicObjectCollection entry) {

        for (DynamicObject row : entry) {
            Long intBillId = row.getLong("intbillid");
            // Each row has its own try, so one bill's failure is recorded on that row and the
            // remaining rows are still audited.
            try {
                TmcOperateServiceHelper.execOperate("audit",
                        "ifm_currentintbill_bank", new Object[]{intBillId}, OperateOption.create(), false);
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so the length check below
                // cannot fail. A message longer than 50 characters is cut to its first 40: a
                // 60-character message keeps 40 characters, while a 45-character one is kept
                // whole.
                String message = String.valueOf(e.getMessage());
                row.set("status", "fail");
                row.set("intcomment", String.format(ResManager.loadKDString("利息单审核失败：%s", "BankBatchIntAuditService_0", "tmc-ifm-business",
                        new Object[0]),
                        message.length() > 50 ? message.substring(0, 40) : message));
            }
        }
    }
}
