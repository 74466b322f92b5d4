/*
 * Confirms receipt ("收妥提交") for each transfer bill and writes the result back to the related
 * payment bills. For each bill, process first marks the bill paid, fills in a bank receipt
 * identifier if none is set, creates its fund-flow details and saves it. It then branches on the
 * source bill type: bills sourced from a payment acceptance bill have that bill synced, and their
 * pay bill id and bank check flag are recorded. Deduction-sourced bills are collected and
 * confirmed in one batch after the loop. afterProcess then reads the two instance maps that
 * process filled, so it depends on process having run on the same instance.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.bean.DeductionPayBean;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransSourceTypeEnum;
import kd.tmc.ifm.helper.DeductionPayHelper;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 收妥提交
 **/

public class TransHandleBillCommitIfmService extends AbstractTmcBizOppService {
    /**
     * Key is the transfer bill id and the value is the ids of the fund-flow details it created. An
     * entry is added only when the transaction type needs matching or the source is a payment
     * acceptance bill. A bill without an entry passes null detail ids to the write-back in
     * afterProcess.
     */
    private Map<Long, List<Long>> transDetailIdMap = new HashMap<>(); //收款流水唯一码，用于回写收妥状态
    /**
     * Key is the transfer bill id, and the pair holds the synced acceptance bill's source bill id
     * (left) and the transfer bill's bank check flag (right). Only acceptance-sourced bills get an
     * entry, and afterProcess writes back once per entry.
     */
    private Map<Long, Pair<Long, String>> payBillIdBankCheckFlagMap = new HashMap<>(10);

    /**
     * Extends the parent's field list with the fields that process and
     * updateBalAndCreateTransDetail read or set, such as paidstatus, bankcheckflag,
     * sourcebilltype, sourcebillentryid and transtype.
     */
    @Override
    public List<String> getSelector() {
        // 添加单据字段，单据保存
        List<String> list = super.getSelector();
        list.add("payeebanknum");
        list.add("payeracctbank");
        list.add("paidstatus");
        list.add("bankcheckflag");
        list.add("billstatus");
        list.add("org");
        list.add("agentpayeraccount");
        list.add("issetbankinterface");
        list.add("id");
        list.add("billno");
        list.add("createtime");
        list.add("creator");
        list.add("modifytime");
        list.add("modifier");
        list.add("auditdate");
        list.add("auditor");
        list.add("scorg");
        list.add("bizdate");
        list.add("currency");
        list.add("payerbank");
        list.add("description");
        list.add("actpayamt");//本币金额
        list.add("payeebankname");
        list.add("payeeacctbank");
        list.add("payee");
        list.add("settletype");
        list.add("settletnumber");
        list.add("e_actamt");
        list.add("e_localamt");
        list.add("e_fundflowitem");
        list.add("payeename"); // 交易对方
        list.add("payeebank"); // 付款方开户行名称
        list.add("sourcebillid");
        list.add("recaccbankname");
        list.add("sourcebilltype");
        list.add("usage");
        list.add("transtype");
        list.add("iscommitbe");
        list.add("sourcebillentryid");
        list.add("paydate");
        list.add("bankreturnmsg");
        list.add("bankpaystatus");
        list.add("beibankcheckflag");
        return list;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DeductionPayBean> deductionPayBeans=new ArrayList<>(10);
        for (DynamicObject transBill : dataEntities) {
            // This runs before the source-type branch so that an acceptance-sourced bill's
            // bankcheckflag, read below, already holds the generated code when the bill had none.
            updateBalAndCreateTransDetail(transBill);
            String sourceBillType = (String) transBill.get("sourcebilltype");
            if (TransSourceTypeEnum.IFM_PAYACCEPTANCEBILL.getValue().equals(sourceBillType)) {
                DynamicObject payacceptBill = TransBillHelper.syncAcceptanceBill(transBill);
                Long payBillId = payacceptBill.getLong("sourcebillid");
                String bankCheckFlag = transBill.getString("bankcheckflag");
                payBillIdBankCheckFlagMap.put(transBill.getLong("id"), Pair.of(payBillId, bankCheckFlag));
            }else if (TransSourceTypeEnum.IFM_DEDUCTION.getValue().equals(sourceBillType)){
                Long deductionBillId=transBill.getLong("sourcebillid");
                Long sourceBillEntryId=transBill.getLong("sourcebillentryid");
                DeductionPayBean deductionPayBean=new DeductionPayBean();
                deductionPayBean.setBillId(deductionBillId);
                deductionPayBean.setEntryRowId(sourceBillEntryId);
                deductionPayBeans.add(deductionPayBean);
            }
        }
        // payConfirm runs once for the whole batch, and only if at least one bill is
        // deduction-sourced. For example, 3 bills of which 2 are deductions give one call with 2
        // beans.
        if (deductionPayBeans.size()>0){
            DeductionPayHelper.payConfirm(deductionPayBeans);
        }
    }

    /**
     * @Description 银行汇款提交成功回写资金流水收妥状态
     **/
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // The write-back runs on the thread pool with the request context carried over. The lambda
        // reads the instance maps after process has filled them.
        ThreadPools.executeOnceIncludeRequestContext("writebackCASPaybill_pay", () -> {
            for (Map.Entry<Long, Pair<Long, String>> checkMap : payBillIdBankCheckFlagMap.entrySet()) {
                // The Pair's getKey is its left value, the pay bill id. getRight is the bank check
                // flag.
                SyncStatusInfo syncStatusInfo = BankBillSyncStatusHelper.getSyncStatusInfo(checkMap.getKey(),
                        checkMap.getValue().getKey(), checkMap.getValue().getRight());
                BankBillSyncStatusHelper.syncPaymentBill(syncStatusInfo,
                        null, transDetailIdMap.get(checkMap.getKey()), true);
            }
        });
    }

    /**
     * @Description 银行汇款-收妥提交-更新额度-生成资金流水
     **/
    private void updateBalAndCreateTransDetail(DynamicObject transBill) {
        transBill.set("paidstatus", TransBillPaidStatusEnum.PAID.getValue());
        // The pay date is taken from the bill's business date, not the current date.
        transBill.set("paydate", transBill.getDate("bizdate"));
        //银企联未使用预置的回单流水号，需要生成
        if (EmptyUtil.isEmpty(transBill.getString("bankcheckflag"))) {
            // A code is generated only when the flag is null or empty. An existing flag is kept,
            // so calling this twice does not change it.
            transBill.set("bankcheckflag", GenBankcheckCode.genCode());
        }
        //创建资金流水
        DynamicObject[] transDetailArr = TransDetailService.createTransDetail(transBill);
        String sourceBillType = transBill.getString("sourcebilltype");
        String transType = transBill.getString("transtype");
        if (TransDetailHelper.isNeedMatchCasBill(transType)
                || TransSourceTypeEnum.IFM_PAYACCEPTANCEBILL.getValue().equals(sourceBillType)) {
            //收妥提交需要回写申请单流水收妥状态，所以需要流水ID。发起收款需要匹配收款单
            transDetailIdMap.put(transBill.getLong("id"), TransDetailHelper.getTransDetails(transDetailArr, true));
        }
        // Each bill is saved on its own inside the loop, after the fund-flow details are created.
        SaveServiceHelper.save(new DynamicObject[]{transBill});
    }

    /**
     * 异常处理方法，用于对操作过程中事务提交失败的数据进行处理
     * @param dataEntities
     * @throws KDException
     */
    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
    }
}
