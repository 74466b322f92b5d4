/*
 * Saves transfer bills and, for those that pay automatically, completes the payment in the same
 * step. Every bill gets its unmatched amount recomputed and its fee set. A bill that is not yet
 * paid and is an automatic-pay type or custody passive payment is marked paid and audited and gets
 * fund-flow details. It is then queued for journal booking when it is an inner fund transfer or
 * passive payment, and its settlement org is recorded for voucher handling. Acceptance-sourced
 * bills record the pay bill id and flag for write-back. afterProcess then runs the write-back and
 * the bank-check-flag matching asynchronously from the three instance collections.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransSourceTypeEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 保存（撤销自动重置/手动重置）
 **/

public class TransHandleBillSaveService extends AbstractTmcBizOppService {
    /**
     * Key is the transfer bill id and the value is its fund-flow detail ids. It is filled only for
     * acceptance-sourced bills in createTransDetail.
     */
    private Map<Long, List<Long>> transDetailIdMap = new HashMap<>(); //收款流水唯一码，用于回写收妥状态
    /**
     * The pair holds the acceptance bill's source bill id and the transfer bill's bank check flag.
     * It is filled only for acceptance-sourced bills that are paid automatically.
     */
    private Map<Long, Pair<Long, String>> payBillIdBankCheckFlagMap = new HashMap<>(10);// key:资金转账单id
    /**
     * Detail ids from bills that are neither acceptance- nor deduction-sourced. afterProcess
     * matches them by bank check flag only when the list is non-empty.
     */
    private List<Long> transPayDetails = new ArrayList<>(); // 非承兑汇票生成支付流水ID ,用于撤销重置要冲回的支付对账状态

    @Override
    public List<String> getSelector() {
        // 添加单据字段，单据保存
        List<String> selector = super.getSelector();
        selector.add("transtype"); // 内部转账，被动付款，主动付款
        selector.add("settletype"); // 结算方式
        selector.add("feepayer"); // 单据初始化时，根据账户和结算方式查询手续费基础资料
        selector.add("feeactbank");
        selector.add("feecurrency");
        selector.add("singlestream");
        selector.add("iscrosspay");
        selector.add("fee");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<Long, Long> billIdToSorgMap = new HashMap<>(dataEntities.length);// 单据pkId: 结算单位id
        List<JournalInfo> journals = new ArrayList<>();
        for (DynamicObject transBill : dataEntities) {
            //获取需要更新状态的单据
            String matchFlag = transBill.getString("matchflag");
            // An unmatched status resets the matched amount. With actpayamt 100 and matchamountpay
            // 30, the unmatched amount becomes 100 here, or 70 otherwise.
            if (MatchStatusEnum.UNSMARTMATCH.getValue().equals(matchFlag)) {
                transBill.set("matchamountpay", BigDecimal.ZERO);//初始匹配未达
            }
            //已取消和未对账的未匹配金额为本币金额-已收（付）款金额
            transBill.set("unmatchamountpay", transBill.getBigDecimal("actpayamt").subtract(transBill.getBigDecimal("matchamountpay")));
            TransBillBusHelper.setTransFee(transBill);
            /**
             * 内部转账、主动付款都需要手动点击确认付款操作，被动付款
             */
            if (autoSetPaidStatus(transBill)) {
                //创建资金流水单，联动生成现金流量
                createTransDetail(transBill);
                String sourceBillType = (String) transBill.get("sourcebilltype");
                // 国际商票的支付申请，能被关联的是申请单流水是未付款状态，需回写付款成功，回写后依据状态不能查询到申请单流水
                if (TransSourceTypeEnum.isIfmPayacceptancebill(sourceBillType)) {
                    // 国际商票
                    Long payacceptBillId = (Long) transBill.get("sourcebillid");
                    // The acceptance bill's source bill id is read directly from the database by
                    // the bill's sourcebillid, and a matching record is expected.
                    DynamicObject payacceptBill = QueryServiceHelper.queryOne("ifm_payacceptancebill", "sourcebillid",
                            new QFilter("id", "=", payacceptBillId).toArray());
                    Long payBillId = payacceptBill.getLong("sourcebillid");
                    String bankCheckFlag = transBill.getString("bankcheckflag");
                    payBillIdBankCheckFlagMap.put(transBill.getLong("id"), Pair.of(payBillId, bankCheckFlag));
                }
                if (TransTypeEnum.isInnerFundTransfer(transBill.getString("transtype")) || TransBillHelper.isTranPassivePay(transBill)) {
                    //内部转账生成日记账，被动付款生成现金流量 联动
                    journals.add(JournalBookHelper.createJournalInfo(transBill));
                }
                DynamicObject scorg = transBill.getDynamicObject("scorg");
                // Bills without a settlement org are left out of the voucher map.
                if (EmptyUtil.isNoEmpty(scorg)) {
                    billIdToSorgMap.put(transBill.getLong("id"), scorg.getLong("id"));
                }
            }
        }
        // All collected journals are booked in one call after the loop, and only if at least one
        // bill qualified.
        if (journals.size() > 0) {
            // 联动生成日记账
            JournalBookHelper.ifmBookJournal(journals);
        }
        // 资金转账单审核发送版本号
        VoucherHelper.voucherWhiteListOpe("ifm_transhandlebill",
                "audit", new ArrayList<>(billIdToSorgMap.keySet()), billIdToSorgMap, true);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // 回写申请单
        super.afterProcess(dataEntities);
        // The parent's afterProcess runs first. The write-back and matching then run on the thread
        // pool, reading the collections filled by process.
        ThreadPools.executeOnceIncludeRequestContext("writebackCASPaybill_save", () -> {
            for (Map.Entry<Long, Pair<Long, String>> checkMap : payBillIdBankCheckFlagMap.entrySet()) {
                SyncStatusInfo syncStatusInfo = BankBillSyncStatusHelper.getSyncStatusInfo(checkMap.getKey(), checkMap.getValue().getKey(), checkMap.getValue().getRight());
                // 回写收妥状态,因为此时回写，需要根据回单流水号匹配单据
                BankBillSyncStatusHelper.syncPaymentBill(syncStatusInfo, null, transDetailIdMap.get(checkMap.getKey()), true);
            }
            if (transPayDetails.size() > 0) {
                // 支付法规匹配资金流水,目前只有非承兑汇票资金流水才做此处理
                TransDetailHelper.matchBillByBankCheckFlag(transPayDetails, true);
            }
        });
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // Selects only inner fund transfers and passive payments, the bills whose journals process
        // may have booked. transtype must be non-null, and the entity name again comes from the
        // first element.
        List<Long> cancleSuccessPks = new ArrayList<>(dataEntities.length);
        for (DynamicObject dt : dataEntities) {
            // 取消已经生成日记账得
            String transType = dt.getString("transtype");
            if (transType.equals(TransTypeEnum.INNER_FUND_TRANSFER.getValue())
                    || TransBillHelper.isTranPassivePay(dt)) {
                cancleSuccessPks.add((Long) dt.getPkValue());
            }
        }
        JournalBookHelper.cancelJournal(dataEntities[0].getDataEntityType().getName(), cancleSuccessPks);
    }

    /**
     * @Description 创建资金流水
     **/
    private void createTransDetail(DynamicObject transBill) {
        //更新资金流水表，计提额度
        //更新支付状态
        transBill.set("paidstatus", TransBillPaidStatusEnum.PAID.getValue());

        //设置支付日期
        transBill.set("paydate", DateUtils.getCurrentDate());

        // The bill is audited as part of the automatic payment, and its pay date is the current
        // date rather than the business date.
        transBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        //不是银行接口交互的方式，需要生成银行回单唯一标识（）
        if (EmptyUtil.isEmpty(transBill.get("bankcheckflag"))) {
            transBill.set("bankcheckflag", GenBankcheckCode.genCode());
        }
        //创建资金流水
        DynamicObject[] transDetails = TransDetailService.createTransDetail(transBill);
        String sourceBillType = transBill.getString("sourcebilltype");
        // Acceptance-sourced bills keep their detail ids for write-back. Deduction-sourced bills
        // keep none. All others add their ids for matching, with the flag passed as false for
        // release transaction types.
        if (TransSourceTypeEnum.isIfmPayacceptancebill(sourceBillType)) {
            List<Long> transDetailIds = TransDetailHelper.getTransDetails(transDetails, true);
            transDetailIdMap.put(transBill.getLong("id"),
                    transDetailIds);
        } else if (!TransSourceTypeEnum.isIfmDeduction(sourceBillType)) {
            // 撤销时，支付流水ID，用于更新支付对账状态
            boolean isPay = !TransTypeEnum.isRelease(transBill.getString("transtype"));
            List<Long> transDetailIds = TransDetailHelper.getTransDetails(transDetails, isPay);
            transPayDetails.addAll(transDetailIds);// 被动付款生成匹配
        }
    }

    /**
     * 判断是否是自动付款
     *
     * @param transBill
     * @return
     */
    private boolean autoSetPaidStatus(DynamicObject transBill) {
        // An already paid bill returns false, so saving it again creates no second set of
        // fund-flow details.
        if (TransBillPaidStatusEnum.isPaid(transBill.getString("paidstatus"))) {
            return false;
        }
        return TransTypeEnum.isAutoPayType(transBill.getString("transtype")) ||
                // 存管账户被动付款，自动付款
                TransBillHelper.isTranPassivePay(transBill);
    }


}
