/*
 * Validates revoking a payment request on transaction handling bills, relying on batch checks
 * inherited from AbstractTransBillCancelPayValidator. validate first asks TxCheckUtil which bill
 * ids still have unfinished distributed transactions. It then screens each bill: bills committed
 * to bank-enterprise or already matched get an error, and the rest are collected. After the loop,
 * the journal check runs only for book-journal or passive-pay bills. The voucher, transaction
 * detail and settle-center acceptance date checks run for every bill that passed the screen.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransBillHelper;

/**
 * @description 交易处理单-撤销申请校验
 */
public class TransHandleBillRevokeValidator extends AbstractTransBillCancelPayValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("iscommitbe");
        selector.add("transtype");
        selector.add("matchflag");
        selector.add("paymentidentify");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // This map is passed to each inherited check together with the bill ids.
        Map<Long, ExtendedDataEntity> idEntityMap = toIdEntityMap(extendedDataEntities);

        List<Long> billIdsForCheckJournal = new ArrayList<>(extendedDataEntities.length);
        List<Long> checkVcIds = new ArrayList<>(extendedDataEntities.length);
        // Ids are strings because loadUnfinishedTx takes and returns string lists; the contains
        // test below converts with the same String.valueOf.
        List<String> billIds = Arrays.stream(extendedDataEntities).map(o -> String.valueOf(o.getDataEntity().getLong("id"))).collect(Collectors.toList());
        //过滤正在分布式事务处理中的数据
        List<String> lockedIds = new ArrayList<>();
        // An empty batch skips the call, and lockedIds stays an empty list, so no bill is reported
        // as locked.
        if(billIds != null && billIds.size() > 0){
            lockedIds = TxCheckUtil.loadUnfinishedTx(billIds);
        }
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject transBill = dataEntity.getDataEntity();
            // 1、提交银企单据不能撤销付款
            // 2、已匹配交易明细，请先取消匹配。
            if (transBill.getBoolean("iscommitbe")) {
                // The committed flag is tested first, so a bill that is both committed and matched
                // reports only this error.
                addErrorMessage(dataEntity, ResManager.loadKDString("提交银企不能直接取消付款。", "TransHandleBillCancelPayValidator_2", "tmc-ifm-business", new Object[]{}));
            } else if (!MatchStatusEnum.UNSMARTMATCH.getValue().equals(transBill.getString("matchflag"))) {
                // Any matchflag other than UNSMARTMATCH, including null, counts as matched.
                addErrorMessage(dataEntity, ResManager.loadKDString("已匹配交易明细，请先取消匹配。", "TransHandleBillCancelPayValidator_3", "tmc-ifm-business", new Object[]{}));
            } else {
                String transType = transBill.getString("transtype");

                // 业务类型是否是资金账簿类型
                if (JournalBookHelper.isBookJournalType(transType) || TransBillHelper.isTranPassivePay(transBill)){
                    // Only book-journal transaction types or passive-pay bills need the journal
                    // check.
                    billIdsForCheckJournal.add(transBill.getLong("id"));
                }
                // Every screened bill is added, including one found locked below, so a locked bill
                // still runs the later checks and may collect more errors.
                checkVcIds.add(transBill.getLong("id"));
                // 分布式事务校验
                if(lockedIds.contains(String.valueOf(transBill.getLong("id")))){
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据在分布式事务处理中，请稍后重试", "TransHandleBillBackValidator_1", "tmc-ifm-business", new Object[]{}));
                }
            }
        }
        // Each inherited check is skipped when its id list is empty.
        if (!billIdsForCheckJournal.isEmpty()){
            // 校验资金流水
            checkJournal(idEntityMap, "ifm_transhandlebill", billIdsForCheckJournal);
        }
        if (!checkVcIds.isEmpty()){
            // 校验总账凭证
            checkVoucher(idEntityMap, "ifm_transhandlebill", checkVcIds);
            // 校验系列业务明细
            checkTransdetail(idEntityMap, "ifm_transhandlebill", checkVcIds, null);
            // 校验结算中心受理日期
            checkSettleCenterAcceptDate(idEntityMap, "ifm_transhandlebill", checkVcIds);
        }
    }
}
