/*
 * On unaudit, checks current interest bills for order and for linked receipt details that were
 * accounted manually. It then checks every selected bill, whatever its biztype, for unfinished
 * distributed transactions. validate first gathers the ids of the current interest bills and calls
 * validateDetail once for the whole batch. validateDetail follows ifm_rectransbill rows sourced
 * from those bills to bei_intelrec details and returns a map from bill id to detail billno. The
 * loop over bills then adds the order and detail errors, and validateDtxLock runs last over the
 * full array.
 */
package kd.tmc.ifm.business.validator.interest;

import java.util.Arrays;
import java.util.HashMap;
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
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

/**
 * 结息单反审核的时候校验顺序、关联交易明细和分布式事务
 *
 */
public class CurrentIntBillUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("biztype");
        selector.add("begindate");
        selector.add("intobject");
        selector.add("batchno");
        selector.add("writeoffstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Only current interest bills join the batch detail lookup, which keeps it to one pair of
        // queries for all bills.
        Set<Long> billIds = Arrays.stream(dataEntity).map(o -> o.getDataEntity())
                .filter(o -> CurrentBizTypeEnum.isCurrentInt(o.getString("biztype"))).map(o -> o.getLong("id"))
                .collect(Collectors.toSet());
        Map<Long, String> checkFailBillIds = validateDetail(billIds);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject currentIntBill = extendedDataEntity.getDataEntity();
            String bizType = currentIntBill.getString("biztype");
            if (CurrentBizTypeEnum.isCurrentInt(bizType)) {
                //只有结息单才做校验
                //校验顺序
                validateOrder( extendedDataEntity);
                // The billno stored for this bill replaces %s, so the user sees which detail must
                // be unmatched by hand.
                if (checkFailBillIds.containsKey(currentIntBill.getLong("id"))){
                    addErrorMessage( extendedDataEntity, ResManager.loadKDString("关联的内部交易明细[%s]不是对账标识码匹配或自动匹配入账，不能自动取消匹配，请在收款入账中心手工取消入账。", "CurrentIntBillUnAuditValidate_2",
                            "tmc-ifm-business",
                            checkFailBillIds.get(currentIntBill.getLong("id"))));
                }
            }
        }

        // This check covers every bill in the array, not only current interest bills.
        validateDtxLock(dataEntity);
    }

    private Map<Long,String> validateDetail(Set<Long> billIds){
        Map<Long,String> checkFailBillMap = new HashMap<>();
        // An empty id set returns an empty map, so no bill gets a detail error.
        if (EmptyUtil.isEmpty(billIds)){
            return checkFailBillMap;
        }

        DynamicObjectCollection recBills = QueryServiceHelper.query(
                "ifm_rectransbill",
                "id,sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", billIds)});
        if(EmptyUtil.isEmpty(recBills)){
            return checkFailBillMap;
        }

        // Maps each receipt bill id to the current interest bill it came from. The merge function
        // keeps the later value if a receipt id repeats.
        Map<Long,Long> recTocurrentMap = recBills.stream()
                .collect(Collectors.toMap(o -> o.getLong("id"), o->o.getLong("sourcebillid"), (v1, v2) -> v2));
        Set<Long> recBillIds = recBills.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());

        // Selects details that are accounted, not smart-matched, and whose receredway is not
        // "beipay". The error message states these cannot be unmatched automatically.
        DynamicObjectCollection transDetails = QueryServiceHelper.query(
                "bei_intelrec",
                "sourcebillid,billno",
                new QFilter[]{new QFilter("sourcebillid", "in", recBillIds)
                        .and("receredtype", "=",ReceredtypeEnum.ACCOUNTED.getValue())
                        .and("smartmatch", "!=", MatchStatusEnum.SMARTMATCH.getValue())
                        .and("receredway", "!=", "beipay")});

        if (EmptyUtil.isEmpty(transDetails)){
            return checkFailBillMap;
        }

        for (DynamicObject transDetail : transDetails){
            // A detail's sourcebillid is a receipt bill id. The map turns it back into the current
            // interest bill id.
            Long currentBillId = recTocurrentMap.get(transDetail.getLong("sourcebillid"));
            if (EmptyUtil.isEmpty(currentBillId)){
                continue;
            }
            // If several details lead to one bill, the last one wins. For example, details D1 then
            // D2 for bill 7 leave {7: D2}, so the message names only D2.
            checkFailBillMap.put(currentBillId,transDetail.getString("billno"));
        }
        return checkFailBillMap;
    }

    /**
     * 顺序校验
     *
     */
    private void validateOrder(ExtendedDataEntity extendedDataEntity) {
        DynamicObject currentIntBill = extendedDataEntity.getDataEntity();
        // 如果不是最后一笔，则不允许反审核
        DynamicObject lastIntBill = SettleIntWriteOffHelper.getLastIntBill(currentIntBill,CurrentBizTypeEnum.CURRENTINT.getValue());
        // A null result means no order error. A latest bill with a different key means this bill
        // is not the last one and may not be unaudited.
        if (null != lastIntBill) {
            if (!lastIntBill.getPkValue().equals(currentIntBill.getPkValue())) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("不是最后一笔利息单不允许反审核。", "CurrentIntBillUnAuditValidate_0",
                                "tmc-ifm-business"));
            }
        }
    }

    /**
     * 分布式事务锁校验
     *
     */
    private void validateDtxLock(ExtendedDataEntity[] dataEntity) {
        // Ids are read as strings to match the string list that TxCheckUtil returns.
        List<String> ids =
            Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).map(v -> v.getString("id"))
                .collect(Collectors.toList());
        // The result holds the ids that still have an unfinished distributed transaction. When it
        // is empty, no bill gets this error.
        List<String> lockedBizIds = TxCheckUtil.loadUnfinishedTx(ids);
        if (EmptyUtil.isEmpty(lockedBizIds)) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            String id = extendedDataEntity.getDataEntity().getString("id");
            // Membership is tested by string equality of the id.
            if (lockedBizIds.contains(id)) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("结息单审核下推收款处理的分布式事务执行失败或正在执行中，请稍后重试。",
                                "CurrentIntBillUnAuditValidate_1", "tmc-ifm-business"));
            }
        }
    }
}
