/*
 * Checks a cancel-payment request on payment handling bills. validate runs each bill through a
 * chain of rules, and only bills that pass every rule go into id lists. Those lists then drive
 * batch checks inherited from the parent class and a local check of journals on the upstream
 * payment bill. Two lookups run before the loop: unfinished distributed transactions for bills
 * sourced from acceptance bills, and active cdm payable bills pushed from agent-pay bills. The
 * selector adds every field these checks read from the bills.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.resources.IfmBusResourceEnum;
import kd.tmc.ifm.enums.SettleMentTypeEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransBillHelper;

/**
 * @description：付款处理单-取消付款操作的校验器
 */
public class TransHandleBillCancelPayValidator extends AbstractTransBillCancelPayValidator {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field selection with the fields that validate and the private
        // helpers read from each bill.
        List<String> sels = super.getSelector();
        sels.add("transtype");
        sels.add("paidstatus");
        sels.add("iscommitbe");
        sels.add("bankaccount");
        sels.add("sourcebilltype");
        sels.add("settletype");
        return sels;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Later batch checks work on ids, so this map is how checkPayBillJournal attaches a
        // message back to the right entity.
        Map<Long, ExtendedDataEntity> idEntityMap = toIdEntityMap(dataEntities);
        // 校验日记账是否存在的单据id集合
        List<Long> billIdsForCheckJournal = new ArrayList<>(dataEntities.length);
        // Holds the ids of bills that passed every per-bill rule. It feeds the voucher,
        // transaction detail, payment bill journal and accept date checks.
        List<Long> checkVcIds = new ArrayList<>(dataEntities.length);

        // Holds the subset of passed bills for which checkAutoDowntoBankstate returns true. These
        // are handed to checkTransdetail.
        Set<Long> bankmentIds = new HashSet<>(dataEntities.length);
        List<String> lockedIds = new ArrayList<>();
        // Only bills whose source is an acceptance bill are looked up for unfinished transactions.
        // Ids are kept as strings to match the List<String> that loadUnfinishedTx returns. When
        // there are no such bills, lockedIds stays an empty list and contains() is always false.
        List<String> bizBillIds = Arrays.stream(dataEntities)
                .filter(o -> "ifm_payacceptancebill".equals(o.getDataEntity().getString("sourcebilltype")))
                .map(o -> o.getDataEntity().getString("id"))
                .collect(Collectors.toList());
        if(EmptyUtil.isNoEmpty(bizBillIds)){
            lockedIds = TxCheckUtil.loadUnfinishedTx(bizBillIds);
        }

        // Queried once for the whole batch. The map goes from bill id to the billno of a payable
        // bill that is not in status H.
        Map<Long, String> cdmBillMap = checkPushCdmBill(dataEntities);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject transBill = dataEntity.getDataEntity();

            String transType = transBill.getString("transtype");
            String paidStatus = transBill.getString("paidstatus");
            // The else-if chain records at most one error per bill, and the first failing rule
            // wins. For example, an unpaid bill that is also committed to bank-enterprise gets
            // only the unpaid message.
            if (!TransBillPaidStatusEnum.isPaid(paidStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有已付款的单据才能取消付款。",
                        "TransHandleBillCancelPayValidator_0", "tmc-ifm-business"));
                // 非内部支付类型的交易需从上游取消付款
            } else if (!TransTypeEnum.isInnerPayType(transType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("交易类型非内部代付、内部转账、内部扣款或联动支付，需要从上游取消付款。",
                        "TransHandleBillCancelPayValidator_1", "tmc-ifm-business"));
            } else if (transBill.getBoolean("iscommitbe")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("提交银企不能直接取消付款。",
                        "TransHandleBillCancelPayValidator_2", "tmc-ifm-business"));
            } else if(EmptyUtil.isNoEmpty(cdmBillMap.get(transBill.getLong("id")))){
                addErrorMessage(dataEntity, IfmBusResourceEnum.TransHandleBillCancelPayValidator_5
                        .loadKDString(cdmBillMap.get(transBill.getLong("id"))));
            } else if (lockedIds.contains(transBill.getString("id"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("确认付款同步付款处理单状态的分布式事务执行失败或正在执行中，请稍后重试。",
                        "TransHandleBillCancelPayValidator_4", "tmc-ifm-business"));
            } else {
                // Only journal-booking transaction types are queued for the journal check, while
                // every passed bill goes into checkVcIds.
                if (JournalBookHelper.isBookJournalType(transType)) {
                    billIdsForCheckJournal.add(transBill.getLong("id"));
                }
                checkVcIds.add(transBill.getLong("id"));
                if (checkAutoDowntoBankstate(transBill)) {
                    bankmentIds.add(transBill.getLong("id"));
                }
            }
        }
        // These checks run after the loop, so bills already rejected there get no further messages
        // from them.
        if (!billIdsForCheckJournal.isEmpty()) {
            // 判断是否已生成日记账
            checkJournal(idEntityMap, "ifm_transhandlebill", billIdsForCheckJournal);
        }
        if (!checkVcIds.isEmpty()) {
            //校验凭证引用的是否是当前单据
            checkVoucher(idEntityMap, "ifm_transhandlebill", checkVcIds);
            //校验交易结果是否存在，是否可以下推银行状态
            checkTransdetail(idEntityMap, "ifm_transhandlebill", checkVcIds, bankmentIds);
        }

        // Runs even when checkVcIds is empty. In that case checkPayBillJournal finds no bills and
        // adds nothing.
        checkPayBillJournal(idEntityMap, checkVcIds);

        checkSettleCenterAcceptDate(idEntityMap,"ifm_transhandlebill",checkVcIds);

    }

    /**
     * Collects agent-pay bills whose settle type has a bank or business settlement type. It then
     * fetches the payable bills whose sourcebillid is one of those ids and whose status is not H.
     * If two payable bills point at one source, the merge keeps the later row's billno. With no
     * candidates it returns an empty map, so the caller's get() yields null and that rule passes.
     */
    private Map<Long, String> checkPushCdmBill(ExtendedDataEntity[] dataEntities) {
        Set<Long> checkIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject transBill = dataEntity.getDataEntity();
            if(TransTypeEnum.isAgentPay(transBill.getString("transtype"))){
                DynamicObject settleType = transBill.getDynamicObject("settletype");
                if(settleType != null && SettleMentTypeEnum.isBankOrBusiness(settleType.getString("settlementtype"))){
                    checkIds.add(transBill.getLong("id"));
                }
            }
        }
        if(checkIds.size() > 0){
            DynamicObjectCollection payBills = QueryServiceHelper.query("cdm_payablebill",
                    "sourcebillid,billno",
                    new QFilter("sourcebillid", "in", checkIds).and("billstatus", "!=", "H").toArray());
            return payBills.stream().collect(Collectors.toMap(o -> o.getLong("sourcebillid"), o -> o.getString("billno"), (v1, v2) -> v2));
        }
        return new HashMap<>();
    }

    /**
     * Returns true only for linkage-pay bills whose bank account's company books neither through
     * ifm nor inner. A missing account or company yields false.
     */
    private boolean checkAutoDowntoBankstate(DynamicObject transBill) {
        String transType = transBill.getString("transtype");
        if (TransTypeEnum.isLinkagePAY(transType)) {
            DynamicObject bankAccount = transBill.getDynamicObject("bankaccount");
            if(bankAccount != null){
                // Reloads the account with just its company field so the company id can be read.
                bankAccount= TmcDataServiceHelper.loadSingleFromCache(bankAccount.getPkValue(),
                        "bd_accountbanks", "company");
                DynamicObject company = bankAccount != null ? bankAccount.getDynamicObject("company") : null;
                if(bankAccount != null && company != null){
                    boolean isBookIfm = TransBillHelper.isBookIfm(company.getLong("id"));
                    boolean isBookInner = TransBillHelper.isBookInner(company.getLong("id"));
                    if(!isBookIfm && !isBookInner ){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 校验是否已入账
     */
    private void checkPayBillJournal(Map<Long, ExtendedDataEntity> idEntityMap, List<Long> billIds) {
        // Follows each passed bill sourced from an acceptance bill, via its sourcebillid, to the
        // acceptance bill, and from there via that bill's sourcebillid to a cas_paybill. Each
        // message that validateBeforeCancel returns for a payment bill is reported on the handle
        // bill. Example: handle bill 1 → acceptance 10 → payment bill 100, and a message for 100
        // is added to bill 1.
        List<Long> acceptBillIds = new ArrayList<>(10);
        Map<Long, Long> acceptBillId2TransBillId = new HashMap<>(10);
        Map<Long, Long> casPayBillId2AcceptBillIds = new HashMap<>(10);
        for (Long billId : billIds) {
            ExtendedDataEntity extendEntity = idEntityMap.get(billId);
            DynamicObject transBill = extendEntity.getDataEntity();
            if ("ifm_payacceptancebill".equals(transBill.getString("sourcebilltype"))) {
                Long acceptBillId = transBill.getLong("sourcebillid");
                acceptBillIds.add(acceptBillId);
                // If two handle bills share one acceptance bill, the later one overwrites the
                // earlier, and only it can receive the message.
                acceptBillId2TransBillId.put(acceptBillId, transBill.getLong("id"));
            }

        }
        // 获取付款单id
        if (EmptyUtil.isNoEmpty(acceptBillIds)) {
            DynamicObject[] acceptBills = TmcDataServiceHelper.load("ifm_payacceptancebill", "id,sourcebillid, sourcebilltype", new QFilter[]{new QFilter("id", "in", acceptBillIds)});
            if (EmptyUtil.isNoEmpty(acceptBills)) {
                for (DynamicObject acceptBill : acceptBills) {
                    Long acceptBillId = acceptBill.getLong("id");
                    Long payBillId = acceptBill.getLong("sourcebillid");
                    // putIfAbsent keeps the first acceptance bill loaded for a given payment bill.
                    // A payment bill's message therefore reaches only one handle bill.
                    casPayBillId2AcceptBillIds.putIfAbsent(payBillId, acceptBillId);
                }

                List<Long> paybillIds = new ArrayList<>(casPayBillId2AcceptBillIds.keySet());
                Map<Long, String> invalidMap = JournalBookHelper.validateBeforeCancel("cas_paybill", paybillIds);
                for (Map.Entry<Long, String> entry : invalidMap.entrySet()) {
                    Long acceptBillId = casPayBillId2AcceptBillIds.get(entry.getKey());
                    Long transBillId =  acceptBillId2TransBillId.get(acceptBillId);
                    // Skips payment bill messages whose chain cannot be traced back to a handle
                    // bill in this batch.
                    if(EmptyUtil.isEmpty(transBillId)){
                        continue;
                    }
                    addErrorMessage(idEntityMap.get(transBillId),entry.getValue());
                }
            }

        }

    }

}
