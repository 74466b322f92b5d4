/*
 * Reverses the write-off of active pre-interest bills. For each bill it builds a clone that has
 * biztype "reversepreint" and links back to the source. It then marks the source as fully written
 * off and calls the date write-back on it. The clones are submitted, and those that submit
 * successfully are audited. Both operations carry the "redwriteoffop" option. The reloaded source
 * bills are saved last. One batch number is stamped on every source bill and every clone in a
 * call.
 */
package kd.tmc.ifm.business.opservice.preinterest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.enums.WriteOffStatusEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

/**
 * 活期预提计息单反向核销
 *
 */
public class CurrentPreIntBillRedWriteOffService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("biztype");
        selector.add("writeoffstatus");
        selector.add("writeoffamt");
        selector.add("nowriteoffamt");
        selector.add("modifier");
        selector.add("modifytime");
        selector.add("batchnoid");

        return selector;
    }

    @Override
    public void process(DynamicObject[] preIntBills) throws KDException {
        // 加载预提计息单完整数据
        preIntBills = loadComplexProp(preIntBills);

        List<DynamicObject> redWriteOffPreInt = new ArrayList<>(preIntBills.length);

        // 执行预提计息反向核销逻辑
        executeRedWriteOff(preIntBills, redWriteOffPreInt);

        OperateOption opOption = OperateOption.create();
        // The same option object goes to both submit and audit, so the "redwriteoffop" variable is
        // visible to each operation.
        opOption.setVariableValue("redwriteoffop", "redwriteoffop");

        // 批量提交、审核生成的反向核销计息单
        OperationResult submitRes = TmcOperateServiceHelper.execOperate(
                "submit", "ifm_currentintbill",
                redWriteOffPreInt.toArray(new DynamicObject[0]), opOption);
        // Only keys that submitted successfully are audited; a clone whose submit failed is not
        // audited.
        List<Object> redWriteOffPreIntPkIds = submitRes.getSuccessPkIds();
        TmcOperateServiceHelper.execOperate(
                "audit", "ifm_currentintbill",
                redWriteOffPreIntPkIds.toArray(), opOption);

        // 更新原预提计息单核销状态、核销金额、未核销金额、批次号
        SaveServiceHelper.save(preIntBills);
    }

    /**
     * 执行预提计息单反向核销逻辑
     * @param preIntBills 预提计息单
     * @param redWriteOffPreInt 生成的反向核销预提计息单
     */
    private void executeRedWriteOff(DynamicObject[] preIntBills, List<DynamicObject> redWriteOffPreInt) {
        // The current user is loaded once and reused as modifier on every source bill and as
        // creator on every clone.
        DynamicObject user = TmcDataServiceHelper.loadSingleFromCache(
                RequestContext.get().getCurrUserId(), "bos_user");

        // 同一次操作中生成的利息单应当具有同一个批次号
        String batchNoParam = this.getOperationVariable().get("redwriteoffbatch");
        // A batch number passed in as operation variable "redwriteoffbatch" is reused, so "12345"
        // gives 12345. An empty value draws a new global id. A non-numeric value makes
        // Long.parseLong throw.
        Long batchNoId = EmptyUtil.isEmpty(batchNoParam) ? DB.genGlobalLongId() : Long.parseLong(batchNoParam);

        for(DynamicObject preIntBill : preIntBills){
            // 根据预提计息单构建对应的反向核销计息单
            cloneNewPreInt(preIntBill, user, redWriteOffPreInt, batchNoId);

            // 设置原预提计息单核销状态、核销金额、未核销金额、修改人、修改时间、批次号
            preIntBill.set("writeoffstatus", WriteOffStatusEnum.RED_WRITEOFF.getValue());
            // The whole actual amount counts as written off; actualinstamt 100 gives writeoffamt
            // 100 and nowriteoffamt 0.
            preIntBill.set("writeoffamt", preIntBill.get("actualinstamt"));
            preIntBill.set("nowriteoffamt", BigDecimal.ZERO);
            preIntBill.set("modifier", user);
            preIntBill.set("modifytime", new Date());
            preIntBill.set("batchnoid", batchNoId);

            // 反写活期利息计息主体计息已预提日期
            SettleIntWriteOffHelper.writeBackIntObjectPreIntDay(preIntBill);
        }
    }

    /**
     * 生成反向核销预提计息单
     * @param preIntBill 反向核销的预提计息单
     * @param user 操作用户
     * @param redWriteOffPreInt 反向核销预提计息结果记录
     * @param batchNoId 同一个操作的批次号
     */
    private void cloneNewPreInt(DynamicObject preIntBill, DynamicObject user, List<DynamicObject> redWriteOffPreInt, Long batchNoId) {
        // Starts from a copy of the source bill, then resets the link, bill number and status so
        // the clone goes through submit as a fresh saved bill.
        DynamicObject newPreInt = TmcDataServiceHelper.clone(preIntBill);
        newPreInt.set("billhead_lk", null);
        newPreInt.set("billno", "");
        newPreInt.set("billstatus", BillStatusEnum.SAVE.getValue());
        // Keeps the source key; the cancel service reads this field to find and restore the
        // source.
        newPreInt.set("writeoffpreintbillid", preIntBill.getPkValue());
        newPreInt.set("biztype", "reversepreint");
        newPreInt.set("writeoffamt", preIntBill.get("actualinstamt"));
        newPreInt.set("nowriteoffamt", BigDecimal.ZERO);
        newPreInt.set("createtime", new Date());
        newPreInt.set("creator", user);
        newPreInt.set("writeoffstatus", WriteOffStatusEnum.RED_WRITEOFF.getValue());
        newPreInt.set("batchnoid", batchNoId);
        redWriteOffPreInt.add(newPreInt);
    }

    /**
     * 加载预提计息单相关复杂属性数据
     * @param preIntBills 预提计息单
     * @return {@link DynamicObject[]} 预提计息单集合
     */
    private DynamicObject[] loadComplexProp(DynamicObject[] preIntBills) {
        // Bills failing isPreInt are filtered out before the reload, so they never reach the later
        // steps.
        Object[] pks = Arrays.stream(preIntBills)
                .filter(v -> CurrentBizTypeEnum.isPreInt(v.getString("biztype")))
                .map(DataEntityBase::getPkValue)
                .toArray();
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("ifm_currentintbill");
        return TmcDataServiceHelper.load(pks, entityType);
    }


}
