package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.enums.SettleMentTypeEnum;
import kd.tmc.ifm.enums.TransTypeEnum;

/**
 * Bank journal entries (cas_bankjournal) booked from transfer handle and receipt transaction bills: one entry per
 * bill (sourcebilltype, sourcebillid, sourcebillno, billno, bizdate, accountbank, currency, amount, direction "pay" or
 * "rec", bankcheckflag, oppunit, description, ischecked), linked to the bill by a BOTP relation bill → cas_bankjournal.
 * An entry whose ischecked is set (reconciled) cannot be cancelled.
 */
public class JournalBookHelper {

    private static final String JOURNAL = "cas_bankjournal";
    private static final String REC_TRANS_BILL = "ifm_rectransbill";

    /**
     * Transaction types booked into the journal when paid: custodial inner transfer and inner fund collection.
     */
    public static boolean isBookJournalType(String transType) {
        return TransTypeEnum.isInnerFundTransfer(transType)
                || TransTypeEnum.INNER_FUND_COLLECTION.getValue().equals(transType);
    }

    /**
     * Whether the settlement type is of the bill/draft category (bank or commercial draft, promissory note, cheque).
     */
    public static boolean settleIsCdm(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        String category = settleType.getString("settlementtype");
        return SettleMentTypeEnum.isBankOrBusiness(category) || SettleMentTypeEnum.isPromissory(category)
                || SettleMentTypeEnum.isCheck(category);
    }

    /**
     * Books the journal of one bill when it is of a booking type or a passive payment, unless it is an agent payment
     * settled by a bill/draft or is booked already.
     */
    public static void doBookJournal(DynamicObject bill) {
        String transType = bill.getString("transtype");
        boolean isBookBill = isBookJournalType(transType) || TransBillHelper.isTranPassivePay(bill);
        if (!isBookBill || TransTypeEnum.isAgentPay(transType) && settleIsCdm(bill.getDynamicObject("settletype"))) {
            return;
        }
        ifmBookJournal(Collections.singletonList(createJournalInfo(bill)));
    }

    /**
     * The booking request of a bill: the payer account and actual pay amount of a transfer handle bill (money out),
     * the receiving account and actual receipt amount of a receipt transaction bill (money in).
     */
    public static JournalInfo createJournalInfo(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        boolean isRecBill = REC_TRANS_BILL.equals(entity);
        JournalInfo info = new JournalInfo();
        info.setSourceBillType(entity);
        info.setSourceBillId(bill.getLong("id"));
        info.setSourceBillNo(bill.getString("billno"));
        info.setBizDate(bill.getDate("paydate") != null ? bill.getDate("paydate") : bill.getDate("bizdate"));
        info.setAccountBankId(bill.getLong(isRecBill ? "accountbank" : "payeracctbank"));
        info.setCurrencyId(bill.getLong("currency"));
        info.setAmount(bill.getBigDecimal(isRecBill ? "actrecamt" : "actpayamt"));
        info.setPay(!isRecBill);
        info.setBankCheckFlag(bill.getString("bankcheckflag"));
        info.setOppUnit(bill.getString(isRecBill ? "payername" : "payeename"));
        info.setDescription(bill.getString("description"));
        return info;
    }

    /**
     * Books every request whose bill has no journal entry yet, and records the relation bill → journal entry.
     */
    public static void ifmBookJournal(List<JournalInfo> journalInfos) {
        for (JournalInfo info : journalInfos) {
            if (!findJournals(info.getSourceBillType(), Collections.singletonList(info.getSourceBillId())).isEmpty()) {
                continue;
            }
            DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(JOURNAL);
            journal.set("billno", CodeRuleServiceHelper.readNumber(JOURNAL, journal, null));
            journal.set("sourcebilltype", info.getSourceBillType());
            journal.set("sourcebillid", info.getSourceBillId());
            journal.set("sourcebillno", info.getSourceBillNo());
            journal.set("bizdate", info.getBizDate() != null ? info.getBizDate() : DateUtils.getCurrentDate());
            journal.set("accountbank", reference("bd_accountbanks", info.getAccountBankId()));
            journal.set("currency", reference("bd_currency", info.getCurrencyId()));
            journal.set("amount", info.getAmount() == null ? BigDecimal.ZERO : info.getAmount());
            journal.set("direction", info.isPay() ? "pay" : "rec");
            journal.set("bankcheckflag", info.getBankCheckFlag());
            journal.set("oppunit", info.getOppUnit());
            journal.set("description", info.getDescription());
            journal.set("ischecked", Boolean.FALSE);
            SaveServiceHelper.save(new DynamicObject[]{journal});
            TmcBotpHelper.saveRelation(info.getSourceBillType(), info.getSourceBillId(), JOURNAL, journal.getLong("id"));
        }
    }

    /**
     * Deletes the journal entries of the bills, with their relations. A bill whose entry is reconciled keeps it and
     * is returned with the reason; bills without entries are fine.
     */
    public static Map<Long, String> cancelJournal(String entityName, List<Long> billIds) {
        Map<Long, String> failedMap = validateBeforeCancel(entityName, billIds);
        for (DynamicObject journal : findJournals(entityName, billIds)) {
            long billId = journal.getLong("sourcebillid");
            if (failedMap.containsKey(billId)) {
                continue;
            }
            DeleteServiceHelper.delete(JOURNAL, new Object[]{journal.getLong("id")});
            TmcBotpHelper.deleteRation(entityName, billId, journal.getLong("id"));
        }
        return failedMap;
    }

    /**
     * Bill id → reason, for the bills whose journal entry is already reconciled.
     */
    public static Map<Long, String> validateBeforeCancel(String entityName, List<Long> billIds) {
        Map<Long, String> invalidMap = new HashMap<>();
        for (DynamicObject journal : findJournals(entityName, billIds)) {
            if (journal.getBoolean("ischecked")) {
                invalidMap.put(journal.getLong("sourcebillid"), ResManager.loadKDString(
                        "单据%1$s的日记账%2$s已对账，不能取消。", "JournalBookHelper_0", "tmc-ifm-business",
                        journal.getString("sourcebillno"), journal.getString("billno")));
            }
        }
        return invalidMap;
    }

    private static List<DynamicObject> findJournals(String entityName, List<Long> billIds) {
        if (EmptyUtil.isEmpty(billIds)) {
            return new ArrayList<>();
        }
        DynamicObjectCollection journals = QueryServiceHelper.query(JOURNAL,
                "id,billno,sourcebillid,sourcebillno,ischecked",
                new QFilter("sourcebilltype", "=", entityName).and("sourcebillid", "in", billIds).toArray());
        return new ArrayList<>(journals);
    }

    private static DynamicObject reference(String entity, Long id) {
        return id == null || id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }
}
