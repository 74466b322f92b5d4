/*
 * Rejects batch bank interest bills whose interest objects already appear in another unaudited
 * batch bill of the same kind. validate collects the interest-object ids from each bill's entry
 * rows and passes them to validateOnWayBill. That method queries ifm_intbill_batch_bank for
 * non-audited bills with matching entries, excluding the bill itself. The subclass's isPreInt
 * answer restricts the query to "preint" or "currentint" bills. Any matches become a single
 * message listing the interest objects' names.
 */
package kd.tmc.ifm.business.validator.bankint.settle;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 银行批量结息在途校验
 *
 */
public abstract class AbstractBankBatchIntOnWayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("biztype");
        selector.add("begindate");
        selector.add("intobject");
        selector.add("batchno");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity intExtend : dataEntity) {
            DynamicObject intBatchBill = intExtend.getDataEntity();
            DynamicObjectCollection batchEntryIntBills = intBatchBill.getDynamicObjectCollection("entry");
            List<Object> intObjectIds = new ArrayList<>(batchEntryIntBills.size());
            for (DynamicObject intBill : batchEntryIntBills) {
                // Every entry row must carry an interest object, since its primary key is read
                // without a null check.
                intObjectIds.add(intBill.getDynamicObject("intobject").getPkValue());
            }
            validateOnWayBill(intExtend, intObjectIds);
        }
    }

    protected void validateOnWayBill(ExtendedDataEntity intExtend, List<Object> intObjectIds) {
        QFilter qfilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        qfilter.and(new QFilter("entry.intobject", "in", intObjectIds));
        // Without this exclusion, a saved bill would find its own stored entries and block itself;
        // a bill with no key yet skips it.
        if (EmptyUtil.isNoEmpty(intExtend.getDataEntity().getPkValue())) {
            qfilter.and(new QFilter("id", "!=", intExtend.getDataEntity().getPkValue()));
        }
        String bizType = isPreInt() ? "preint" : "currentint";
        qfilter.and(new QFilter("biztype", "=", bizType));

        DynamicObjectCollection batchEntryBills = QueryServiceHelper.query("ifm_intbill_batch_bank", "entry.id,entry.intobject", qfilter.toArray());
        List<Long> onWayIntObjectIds = new ArrayList<>();
        // The query returns one row per matching entry, so an object in several on-way bills may
        // be added more than once; the later "in" filter on names collapses those repeats.
        batchEntryBills.stream().filter(v -> intObjectIds.contains(v.get("entry.intobject")))
                .forEach(v -> onWayIntObjectIds.add(v.getLong("entry.intobject")));

        if (!CollectionUtils.isEmpty(onWayIntObjectIds)) {
            // 非法单据不为空，获取计息对象名称
            DynamicObjectCollection intObjects = QueryServiceHelper.query("ifm_bankacctintobject", "name", new QFilter("id", "in", onWayIntObjectIds).toArray());
            StringJoiner sj = new StringJoiner("，");
            intObjects.stream().forEach(v -> sj.add(v.getString("name")));
            addErrorMessage(intExtend, getExistOnWayDataTip(sj.toString()));
        }
    }

    /**
     * Builds the localized message, with the joined names filling its single %s placeholder.
     */
    public String getExistOnWayDataTip(String intObjectNames) {
        return ResManager.loadKDString("计息对象【%s】存在正在处理的批量操作，请先完成后再操作。", "IntOnWayValidator_0", "tmc-ifm-business",
                intObjectNames);
    }

    /**
     * 是否是预结息操作
     */
    public abstract boolean isPreInt();
}
