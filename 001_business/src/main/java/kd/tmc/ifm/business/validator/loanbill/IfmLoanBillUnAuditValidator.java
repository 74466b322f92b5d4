/*
 * For each loan bill being un-audited, rejects the bill when its number starts with "D-", lets
 * bills with creditor type "settlecenter" pass without further checks, and otherwise asks the BOTP
 * tracker for bills generated downstream from "cfm_loanbill". Any downstream receipt or payment
 * bills found are reported. getSelector adds the two fields that validate reads to the parent's
 * field list. Errors are attached to each bill separately through addErrorMessage, so one bill's
 * failure does not stop the checks on the rest.
 */
package kd.tmc.ifm.business.validator.loanbill;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.EntityEnum;
import kd.tmc.ifm.helper.BizDealHelper;
import kd.tmc.ifm.resource.IfmBizResource;

public class IfmLoanBillUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Fields beyond the parent's list must be named here to be loaded; validate reads billno
        // and creditortype directly.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("creditortype");
        return selector;
    }

    @Override
    public void validate(final ExtendedDataEntity[] dataEntity) throws KDBizException {

        // One resource instance supplies the message texts for every bill in the batch.
        IfmBizResource ifmBizResource = new IfmBizResource();

        for (ExtendedDataEntity extendDataEntity : dataEntity) {

            DynamicObject loanBill = extendDataEntity.getDataEntity();

            //判断单据来源 D 开头
            String billNo = loanBill.getString("billno");
            // A null or empty number skips this check. A "D-" prefix rejects the bill, and the
            // continue avoids the downstream query.
            if (EmptyUtil.isNoEmpty(billNo) && billNo.startsWith("D-")) {
                addErrorMessage(extendDataEntity, ifmBizResource.getUnAuditMsgJudgeBillSrc());
                continue;
            }

            //如果是内部结算时，不判断下游是否生成付款单
            String creditorType = loanBill.getString("creditortype");
            // Settle-center bills end here, without any downstream lookup.
            if (StringUtils.equals(creditorType, "settlecenter")) {
                continue;
            }

            //验证下游的收款单，付款单是否存在，有了则不可以反审核
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cfm_loanbill",
                    new Long[]{loanBill.getLong("id")});
            // When no target bills are tracked, nothing blocks the un-audit.
            if (botpMap == null || botpMap.size() <= 0) {
                continue;
            }

            StringBuilder msg = new StringBuilder();
            for (Map.Entry<String, HashSet<Long>> entry : botpMap.entrySet()) {
                String entityName = entry.getKey();
                // Only receipt and payment entities add text; other downstream entity types are
                // ignored even when present.
                if (EntityEnum.CAS_RECBILL.getValue().equals(entityName) || EntityEnum.CAS_PAYBILL.getValue().equals(entityName)) {
                    String existBillsMsg = BizDealHelper.findExistBillsMsg(ifmBizResource, entityName, entry.getValue());
                    msg.append(existBillsMsg);
                }
            }
            if (msg.length() > 0) {
                // The header is prepended only after some entity text was appended. For example,
                // one payment bill found gives the header followed by that bill's text.
                msg.insert(0, ifmBizResource.getExistTargetBillError());
            }
            // An empty builder, such as when only other entity types were found, adds no error.
            if (EmptyUtil.isNoEmpty(msg.toString())) {
                addErrorMessage(extendDataEntity, msg.toString());
            }

        }
    }
}
