/*
 * Base for validators that decide whether payment on a bill may be cancelled. A subclass maps its
 * batch by bill id with toIdEntityMap and then calls the check methods with an entity name and the
 * ids to check. Each check asks a helper which ids fail and attaches an error to the matching
 * entity, so this map is the link between helper results and the entities that receive messages.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransValidatorHelper;

public abstract class AbstractTransBillCancelPayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Fields loaded for the checks of subclasses; this class has no validate of its own.
        List<String> selector = super.getSelector();
        selector.add("transtype");
        selector.add("iscommitbe");
        selector.add("billstatus");
        selector.add("paidstatus");
        selector.add("sourcebilltype");
        selector.add("sourcebillid");
        selector.add("sourcebillentryid");
        selector.add("paydate");
        selector.add("bankcheckflag");
        return selector;
    }

    /**
     * Keyed by the "id" field; if two entities share an id, the later one replaces the earlier and
     * only it receives errors.
     */
    protected Map<Long, ExtendedDataEntity> toIdEntityMap(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        Map<Long, ExtendedDataEntity> idEntityMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            idEntityMap.put(dataEntity.getDataEntity().getLong("id"), dataEntity);
        }
        return idEntityMap;
    }

    /**
     * 单据ID记账校验
     * @param idEntityMap 单据ID-ExtendedDataEntity对象
     * @param entityname
     * @param billIdsForCheckJournal 单据ID列表
     */
    protected void checkJournal(Map<Long, ExtendedDataEntity> idEntityMap, String entityname, List<Long> billIdsForCheckJournal) {
        // An empty list skips the helper call; e.g. if the helper returns messages for ids 5 and 9
        // but the map holds only 5, only bill 5 gets its message and id 9 is ignored.
        if (!billIdsForCheckJournal.isEmpty()) {
            // 记账校验, 返回错误信息的单据ID及错误信息
            Map<Long, String> invalidMap = JournalBookHelper.validateBeforeCancel(entityname, billIdsForCheckJournal);
            for (Map.Entry<Long, String> entry : invalidMap.entrySet()) {
                ExtendedDataEntity exd = idEntityMap.get(entry.getKey());
                if (exd != null) {
                    addErrorMessage(exd, entry.getValue());
                }
            }
        }
    }
    /**
     * Each bill the helper reports as having a voucher gets the same fixed message; an empty id
     * list skips the helper call.
     */
    protected void checkVoucher(Map<Long, ExtendedDataEntity> idEntityMap, String entityname, List<Long> billIds) {
        if (!billIds.isEmpty()) {
            Set<Long> hasVoucherIds = TransValidatorHelper.hasVoucherList(entityname, billIds);

            for (Long billId : hasVoucherIds) {
                addErrorMessage(idEntityMap.get(billId), ResManager.loadKDString("已生成凭证，不能取消付款", "AbstractTransBillCancelPayValidator_0", "tmc-ifm-business", new Object[0]));
            }
        }

    }

    /**
     * Same pattern as checkVoucher; bankmentIds is passed to the helper unchanged, and each id it
     * returns gets the statement-downloaded message.
     */
    protected void checkTransdetail(Map<Long, ExtendedDataEntity> idEntityMap, String entityname, List<Long> billIds, Set<Long> bankmentIds) {
        if (!billIds.isEmpty()) {
            Set<Long> refIds = TransValidatorHelper.checkTransDetailRef(entityname, billIds, bankmentIds);

            for (Long billId : refIds) {
                addErrorMessage(idEntityMap.get(billId), ResManager.loadKDString("交易明细已下载对账单，不允许取消付款", "AbstractTransBillCancelPayValidator_1", "tmc-ifm-business", new Object[0]));
            }
        }

    }

    /**
     * 校验交易日期不能够早于结算中心受理日期
     */
    protected void checkSettleCenterAcceptDate(Map<Long, ExtendedDataEntity> idEntityMap, String entityname, List<Long> billIds) {
        // Unlike the other checks there is no empty-list guard, so the helper is called even when
        // billIds is empty.
        Set<Long> errorBillIds = TransValidatorHelper.checkSetterCenterAcceptdate(entityname, billIds);
        for(Long billId : errorBillIds){
            addErrorMessage(idEntityMap.get(billId), ResManager.loadKDString("交易日期早于结算中心受理日期，不能执行该操作",
                                 "AbstractTransBillCancelPayValidator_2", "tmc-ifm-business", new Object[0]));

        }
    }
}
