/*
 * Confirms payment on transfer bills for automatic and non-linked bank payments. Each bill is
 * marked paid, given a pay date from its business date and, unless its settlement type is a bank
 * or business draft, a generated bank check flag when it has none. The bill is then saved, and
 * book creates its fund-flow details and journal. Deduction pay status is written back, and
 * acceptance-sourced bills have their acceptance bill synced and a pay bill id with a converted
 * bank check flag recorded. afterProcess asynchronously writes payment status back for each
 * recorded bill, using the detail ids kept by book. handlerException cancels the journals of every
 * bill it is given.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.enums.SettleMentTypeEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 确认付款操作（自动付款、银企联非联动支付操作）
 **/

public class TransHandleBillConfirmPayService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(TransHandleBillConfirmPayService.class);
    /**
     * Key is the transfer bill id and the value is its fund-flow detail ids. It is filled in book
     * only for acceptance-sourced bills whose transaction type is not linkage pay, and is read in
     * afterProcess.
     */
    private Map<Long, List<Long>> transDetailIdMap = new HashMap<>(); //收款流水唯一码，用于回写收妥状态
    /**
     * The pair holds the acceptance bill's source bill id and the bank check flag converted for
     * write-back. It is filled only for bills whose sourcebilltype is "ifm_payacceptancebill".
     */
    private Map<Long, Pair<Long, String>> payBillIdBankCheckFlagMap = new HashMap<>(10);// key:资金转账单id


    @Override
    public List<String> getSelector() {
        // Adds the fields read or set while confirming payment, including settletype,
        // bankcheckflag, sourcebilltype and transtype, plus bankaccount, iscrosspay and
        // singlestream.
        List<String> list = super.getSelector();
        list.add("payeebanknum");// 交易对方银行账号
        list.add("payeracctbank");// 本方银行及账号
        list.add("paidstatus");// 支付状态
        list.add("bankcheckflag");// 银行回单唯一标识
        list.add("billstatus");//单据状态
        list.add("org");//公司
        list.add("agentpayeraccount");//委托付款人账号
        list.add("issetbankinterface");//是否对接银行接口
        list.add("id");//单据id
        list.add("billno");//单据编号
        list.add("createtime");
        list.add("creator");
        list.add("modifytime");
        list.add("modifier");
        list.add("auditdate");
        list.add("auditor");
        list.add("scorg");//结算组织
        list.add("bizdate");//业务日期
        list.add("currency");//币种
        list.add("payerbank");//付款方账号
        list.add("description");//摘要
        list.add("actpayamt");//本币金额
        list.add("payeebankname");//对方银行
        list.add("payeeacctbank");//对方银行账号
        list.add("payee");//乙方
        list.add("settletype");//结算方式
        list.add("settletnumber");//结算号
        list.add("e_actamt");//民营企业(外币)支付金额
        list.add("e_localamt");//民营企业（确认本币）支付金额
        list.add("e_fundflowitem");//民营企业专用资金流向项目
        list.add("payeename"); // 交易对方
        list.add("payeebank"); // 付款方开户行名称
        list.add("sourcebillid");
        list.add("recaccbankname");
        list.add("sourcebilltype");
        list.add("usage"); // 用途
        list.add("transtype");
        list.add("iscommitbe");// 交易是否已受理
        list.add("sourcebillentryid");
        list.add("paydate");//支付日期
        list.add("bankreturnmsg");//银行返回处理信息
        list.add("bankpaystatus");//银行返回处理状态
        list.add("beibankcheckflag");
        list.add("bankaccount");//账户
        list.add("iscrosspay");// 是否跨中心支付
        list.add("singlestream");// 单笔和批量
        return list;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject transBill : dynamicObjects) {
            // The primary key is used as the key for payBillIdBankCheckFlagMap, while book keys
            // transDetailIdMap by the "id" field. afterProcess looks one up with the other's key,
            // so both must be the bill id.
            Long id = (Long) transBill.getPkValue();
            //更新资金流水表，计提额度
            transBill.set("paidstatus", TransBillPaidStatusEnum.PAID.getValue());
            transBill.set("paydate", transBill.getDate("bizdate"));
            // 支付结算类型为“银行汇票，商业汇票”,银行回单唯一标识就不用系统生成，用于跟银行汇票、商业汇票对象关联。当支付结算方式为货币类型、其它类型 银行回单唯一标识需要系统生成
            DynamicObject settleType = transBill.getDynamicObject("settletype");
            // A missing settle type counts as not bank/business, so the flag is then generated
            // when empty. A bank or business draft with an empty flag keeps it empty, so it can
            // later be tied to the draft.
            boolean isBankBusSettle = EmptyUtil.isNoEmpty(settleType) && (SettleMentTypeEnum.isBankOrBusiness(settleType.getString("settlementtype")));
            //银企联未使用预置的回单流水号，需要生成
            if (!isBankBusSettle && EmptyUtil.isEmpty(transBill.getString("bankcheckflag"))) {
                transBill.set("bankcheckflag", GenBankcheckCode.genCode());
            }
            // The bill is saved with its paid status and flag before book, the deduction
            // write-back and the acceptance sync run.
            SaveServiceHelper.save(new DynamicObject[]{transBill});
            // 生成资金流水、过账、 生成现金流量
            book(transBill);
            TransBillHelper.writeDeDuctionPayAccStatus(transBill);
            if ("ifm_payacceptancebill".equals(transBill.getString("sourcebilltype"))) {
                // The flag recorded for write-back is the one returned by getBankCheckFlagToCas
                // for the bill's current flag, not the raw flag.
                String casBankCheckFlag = TransBillHelper.getBankCheckFlagToCas(transBill, transBill.getString("bankcheckflag"), "");
                DynamicObject payacceptBill = TransBillHelper.syncAcceptanceBill(transBill);
                Long payBillId = payacceptBill.getLong("sourcebillid");
                payBillIdBankCheckFlagMap.put(id, Pair.of(payBillId, casBankCheckFlag));
            }
        }

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        ThreadPools.executeOnceIncludeRequestContext("writebackCASPaybill_pay", () -> {
            for (Map.Entry<Long, Pair<Long, String>> checkMap : payBillIdBankCheckFlagMap.entrySet()) {
                SyncStatusInfo syncStatusInfo = BankBillSyncStatusHelper.getSyncStatusInfo(checkMap.getKey(), checkMap.getValue().getKey(), checkMap.getValue().getRight());
                BankBillSyncStatusHelper.syncPaymentBill(syncStatusInfo, null, transDetailIdMap.get(checkMap.getKey()), true);
            }
        });
    }

    private void book(DynamicObject transBill) {
        //创建资金流水
        DynamicObject[] transDetailArr = TransDetailService.createTransDetail(transBill);
        // Fund-flow details are created for every bill. Their ids are kept only when both checks
        // below pass: not linkage pay, and sourced from a payment acceptance bill.
        String transType = transBill.getString("transtype");
        String sourceBillType = transBill.getString("sourcebilltype");
        if (!TransTypeEnum.LINKAGE_PAY.getValue().equals(transType) ) {
            if ("ifm_payacceptancebill".equals(sourceBillType)) {
                // 获取自动付款和银企联非互联，申请流水ID
                List<Long> detailIds = TransDetailHelper.getTransDetails(transDetailArr, true);
                transDetailIdMap.put(transBill.getLong("id"), detailIds);
            }
        }
        //生成现金流量表,自动付款不生成日记账
        JournalBookHelper.doBookJournal(transBill);
    }

    /**
     * 异常处理方法，用于对操作过程中事务提交失败的数据进行处理
     * @param dataEntities
     * @throws KDException
     */
    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // Collects the primary keys of all bills passed in and cancels their journals in one call.
        // It takes the entity name from the first element, so it expects a non-empty array of one
        // entity type.
        List<Long> cancleSuccessPks = new ArrayList<>(dataEntities.length);
        for (DynamicObject dt : dataEntities) {
            cancleSuccessPks.add((Long) dt.getPkValue());
        }
        JournalBookHelper.cancelJournal(dataEntities[0].getDataEntityType().getName(), cancleSuccessPks);
    }
}
