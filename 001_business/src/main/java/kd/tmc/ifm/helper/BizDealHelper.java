package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillTypeEnum;
import kd.tmc.ifm.enums.EntityEnum;
import kd.tmc.ifm.enums.SettleCenterStatusEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;
import kd.tmc.ifm.resource.IfmBizResource;

/**
 * What the business deal centre does to the bills it accepts and rolls back: the inner settlement records
 * (payment side ifm_transhandlebill, receipt side ifm_rectransbill) and their transaction details, the
 * cash-management bills pushed from the loan bills, and the batch interest bills.
 */
public class BizDealHelper {

    private static final String TRANS_HANDLE_BILL = "ifm_transhandlebill";
    private static final String REC_TRANS_BILL = "ifm_rectransbill";
    private static final String BATCH_INT_BILL = "cfm_intbill_batch_loan";

    /** Source entities whose payment side (true) or receipt side (false) the deal centre pushes. */
    private static final List<String> PAY_SOURCES = Arrays.asList("ifm_repaymentbill", "ifm_interestbill");
    private static final List<String> REC_SOURCES = Collections.singletonList("ifm_loanbill");

    /**
     * Makes the inner settlement payment bill (ifm_transhandlebill, paid) of an accepted repayment or interest
     * bill, with its transaction details on the payer's account, and links it to the bill. The payer account
     * is the bill's repayacctbank, else the one of its loan bill; the amount is the principal repaid
     * (loans.e_repayamount) of a repayment, the actual interest (actualinstamt) of an interest bill. The
     * payment's bankcheckflag is set on the bill (in memory and in the store). A bill that already has its
     * payment bill only gets the flag.
     */
    public static void pushInnerSettlePayBill(DynamicObject bill) {
        String srcEntity = bill.getDataEntityType().getName();
        long srcId = bill.getLong("id");
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(TRANS_HANDLE_BILL, "id,bankcheckflag",
                new QFilter("sourcebillid", "=", srcId).toArray());
        if (payBill == null) {
            payBill = newInnerSettlePayBill(bill);
            SaveServiceHelper.save(new DynamicObject[]{payBill});
            TmcBotpHelper.saveRelation(srcEntity, srcId, TRANS_HANDLE_BILL, payBill.getLong("id"));
            TransDetailService.createTransDetail(payBill);
        }
        String bankCheckFlag = payBill.getString("bankcheckflag");
        bill.set("bankcheckflag", bankCheckFlag);
        setBankCheckFlag(srcEntity, srcId, bankCheckFlag);
    }

    private static DynamicObject newInnerSettlePayBill(DynamicObject bill) {
        String srcEntity = bill.getDataEntityType().getName();
        boolean isRepay = srcEntity.endsWith("repaymentbill");
        DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject(TRANS_HANDLE_BILL);
        payBill.set("billno", CodeRuleServiceHelper.readNumber(TRANS_HANDLE_BILL, payBill,
                String.valueOf(bill.getLong("settlecenter"))));
        payBill.set("sourcebilltype", srcEntity);
        payBill.set("sourcebillid", bill.getLong("id"));
        payBill.set("sourcebillno", bill.getString("billno"));
        payBill.set("transtype", TransTypeEnum.INNER_TRANSFER.getValue());
        payBill.set("settlecenter", bill.get("settlecenter"));
        payBill.set("currency", bill.get("currency"));
        BigDecimal amount = BigDecimal.ZERO;
        long loanId = 0L;
        if (isRepay) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("loans")) {
                amount = amount.add(entry.getBigDecimal("e_repayamount"));
                loanId = loanId != 0L ? loanId : entry.getLong("e_loanbill");
            }
        } else {
            amount = bill.getBigDecimal("actualinstamt");
            loanId = bill.getLong("sourcebillid");
        }
        payBill.set("actpayamt", amount);
        long payerAcctId = bill.getLong("repayacctbank");
        if (payerAcctId == 0L && loanId != 0L) {
            DynamicObject loanBill = QueryServiceHelper.queryOne("ifm_loanbill", "repayacctbank",
                    new QFilter("id", "=", loanId).toArray());
            payerAcctId = loanBill == null ? 0L : loanBill.getLong("repayacctbank");
        }
        if (payerAcctId != 0L) {
            payBill.set("payeracctbank", BusinessDataServiceHelper.loadSingle(payerAcctId, "bd_accountbanks"));
        }
        Date today = DateUtils.getCurrentDate();
        payBill.set("bizdate", today);
        payBill.set("paydate", today);
        payBill.set("paidstatus", TransBillPaidStatusEnum.PAID.getValue());
        payBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        payBill.set("bankcheckflag", GenBankcheckCode.genCode());
        payBill.set("description", bill.getString("billno"));
        return payBill;
    }

    /**
     * Generates (or refreshes) the batch interest bill (cfm_intbill_batch_loan, biztype LOAN, audited) of one
     * accepted interest bill: one entry row with the loan bill, the interest bill and its actual interest.
     *
     * @param intBillId  the interest bill
     * @param genType    how the batch is generated ("1": from one interest bill), kept as gentype
     * @param dataSource where the interest bill comes from (e.g. "cfm"), kept as datasource
     */
    public static void genBatchIntBill(long intBillId, String genType, String dataSource) {
        DynamicObject intBill = BusinessDataServiceHelper.loadSingle(intBillId, "ifm_interestbill");
        if (intBill == null) {
            return;
        }
        DynamicObject batch = BusinessDataServiceHelper.loadSingle(BATCH_INT_BILL, "id,entry",
                new QFilter("entry.intbillid", "=", intBillId).toArray());
        if (batch == null) {
            batch = BusinessDataServiceHelper.newDynamicObject(BATCH_INT_BILL);
            batch.set("billno", CodeRuleServiceHelper.readNumber(BATCH_INT_BILL, batch,
                    String.valueOf(intBill.getLong("settlecenter"))));
            batch.set("createtime", new Date());
        }
        batch.set("biztype", BillTypeEnum.LOAN.getValue());
        batch.set("gentype", genType);
        batch.set("datasource", dataSource);
        batch.set("billstatus", BillStatusEnum.AUDIT.getValue());
        batch.set("bizdate", DateUtils.getCurrentDate());
        batch.set("settlecenter", intBill.get("settlecenter"));
        batch.set("currency", intBill.get("currency"));
        DynamicObjectCollection entry = batch.getDynamicObjectCollection("entry");
        DynamicObject row = entry.stream().filter(r -> r.getLong("intbillid") == intBillId).findFirst()
                .orElseGet(entry::addNew);
        row.set("loanbillid", intBill.getLong("sourcebillid"));
        row.set("intbillid", intBillId);
        row.set("intdetailnum", intBill.getString("billno"));
        row.set("actualinstamt", intBill.getBigDecimal("actualinstamt"));
        SaveServiceHelper.save(new DynamicObject[]{batch});
    }

    /**
     * Whether an audited repayment is pushed to an inner payment bill: it makes cash flow (isrelcash), is not
     * an initial bill (isinit), has no eassrcid and has no payment bill yet.
     */
    public static boolean isCanPush2IfmBill(DynamicObject repayBill) {
        return repayBill.getBoolean("isrelcash") && !repayBill.getBoolean("isinit")
                && EmptyUtil.isEmpty(repayBill.getString("eassrcid"))
                && getInnerBillIds(repayBill.getDataEntityType().getName(), repayBill.getLong("id"),
                        TRANS_HANDLE_BILL).isEmpty();
    }

    /**
     * Takes the one source bill matching the filter back out of the settlement centre: settlestatus back to
     * submit and the bank check flag cleared, for those of the two that selectProps names; saved. Returns the
     * whole bill, or null when none matches.
     */
    public static DynamicObject updateSrcBillInfo(String entity, String selectProps, QFilter filter) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(entity, selectProps, filter.toArray());
        if (bill == null) {
            return null;
        }
        Set<String> props = Arrays.stream(selectProps.split(",")).map(String::trim).collect(Collectors.toSet());
        if (props.contains("settlestatus")) {
            bill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
        }
        if (props.contains("bankcheckflag")) {
            bill.set("bankcheckflag", "");
        }
        SaveServiceHelper.update(bill);
        return bill;
    }

    /**
     * Deletes the inner settlement bills of the entity (ifm_transhandlebill) made from the bill (by
     * sourcebillid or by relation): their journals and transaction details are undone first. The bill's bank
     * check flag, which came from them, is cleared. Nothing happens for no bill.
     */
    public static void deleteInnerSettlePayRec(DynamicObject bill, String entity) {
        if (bill == null) {
            return;
        }
        String srcEntity = bill.getDataEntityType().getName();
        long srcId = bill.getLong("id");
        Set<String> flags = deleteInnerBills(entity, srcId, getInnerBillIds(srcEntity, srcId, entity));
        if (flags.contains(bill.getString("bankcheckflag"))) {
            bill.set("bankcheckflag", "");
            setBankCheckFlag(srcEntity, srcId, "");
        }
    }

    /**
     * In the background, removes what was pushed from these bills on the payment side (isPay: repayments and
     * interest bills → ifm_transhandlebill and cas_paybill) or the receipt side (loan bills →
     * ifm_rectransbill and cas_recbill): the inner bills with their journals and transaction details, and the
     * cash-management bills through their delete operation. A failure stays in the background task.
     */
    public static void asyncDelRecPayInfo(Object[] billIds, boolean isPay) {
        ThreadPools.executeOnceIncludeRequestContext("ifm_asyncDelRecPayInfo", () -> delRecPayInfo(billIds, isPay));
    }

    private static void delRecPayInfo(Object[] billIds, boolean isPay) {
        String innerEntity = isPay ? TRANS_HANDLE_BILL : REC_TRANS_BILL;
        String casEntity = isPay ? EntityEnum.CAS_PAYBILL.getValue() : EntityEnum.CAS_RECBILL.getValue();
        for (Object billId : billIds) {
            long srcId = Long.parseLong(String.valueOf(billId));
            for (String srcEntity : isPay ? PAY_SOURCES : REC_SOURCES) {
                deleteInnerBills(innerEntity, srcId, getInnerBillIds(srcEntity, srcId, innerEntity));
                Long[] casIds = TmcBotpHelper.getTargetBillIds(srcEntity, srcId, casEntity);
                if (casIds.length > 0) {
                    TmcOperateServiceHelper.execOperate("delete", casEntity, casIds, OperateOption.create());
                    for (Long casId : casIds) {
                        TmcBotpHelper.deleteRation(srcEntity, srcId, casId);
                    }
                }
            }
        }
    }

    /**
     * "" when no bill of the entity has these ids; else the entity's name and the bill numbers, in the
     * resource's "%1$s单据[%2$s]；" text.
     */
    public static String findExistBillsMsg(IfmBizResource resource, String entityKey, HashSet<Long> billIds) {
        String billNos = QueryServiceHelper.query(entityKey, "billno", new QFilter("id", "in", billIds).toArray())
                .stream().map(row -> row.getString("billno")).collect(Collectors.joining(","));
        if (billNos.isEmpty()) {
            return "";
        }
        return String.format(resource.getExistTargetBillDetail(), getEntityName(entityKey), billNos);
    }

    private static String getEntityName(String entityKey) {
        if (EntityEnum.CAS_RECBILL.getValue().equals(entityKey)) {
            return ResManager.loadKDString("收款单", "BizDealHelper_0", "tmc-ifm-business", new Object[0]);
        }
        if (EntityEnum.CAS_PAYBILL.getValue().equals(entityKey)) {
            return ResManager.loadKDString("付款单", "BizDealHelper_1", "tmc-ifm-business", new Object[0]);
        }
        return entityKey;
    }

    /** Ids of the inner bills of the entity made from the source bill: by sourcebillid or by relation. */
    private static Set<Long> getInnerBillIds(String srcEntity, long srcId, String entity) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Object id : QueryServiceHelper.queryPrimaryKeys(entity,
                new QFilter("sourcebillid", "=", srcId).toArray(), null, -1)) {
            ids.add(Long.parseLong(String.valueOf(id)));
        }
        for (Long id : TmcBotpHelper.getTargetBillIds(srcEntity, srcId, entity)) {
            if (QueryServiceHelper.exists(entity, id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Deletes the inner bills after cancelling their journals and reverting their transaction details, and
     * their relation to the source bill. Returns their bank check flags.
     */
    private static Set<String> deleteInnerBills(String entity, long srcId, Set<Long> ids) {
        Set<String> flags = new HashSet<>();
        if (ids.isEmpty()) {
            return flags;
        }
        for (DynamicObject innerBill : BusinessDataServiceHelper.load(ids.toArray(),
                MetadataServiceHelper.getDataEntityType(entity))) {
            long id = innerBill.getLong("id");
            if (REC_TRANS_BILL.equals(entity) || JournalBookHelper.isBookJournalType(innerBill.getString("transtype"))) {
                Map<Long, String> failed = JournalBookHelper.cancelJournal(entity, Collections.singletonList(id));
                if (failed != null && EmptyUtil.isNoEmpty(failed.get(id))) {
                    throw new KDBizException(failed.get(id));
                }
            }
            TransDetailService.revertTransDetail(innerBill);
            TmcBotpHelper.deleteRation(entity, srcId, id);
            flags.add(innerBill.getString("bankcheckflag"));
        }
        DeleteServiceHelper.delete(entity, new ArrayList<>(ids).toArray());
        return flags;
    }

    private static void setBankCheckFlag(String entity, long billId, String bankCheckFlag) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(billId, entity);
        if (stored != null) {
            stored.set("bankcheckflag", bankCheckFlag);
            SaveServiceHelper.update(stored);
        }
    }
}
