/*
 * Cancels a reverse write-off. Only bills whose biztype passes isReversePreInt are used. From
 * those it collects the linked source ids and its own ids. The source bills are loaded, reset to
 * unwritten-off and saved, and their date write-back is called. The reverse bills are then
 * deleted.
 */
package kd.tmc.ifm.business.opservice.preinterest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.enums.WriteOffStatusEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

/**
 * 活期预提计息单取消反向核销
 *
 */
public class CurrentPreIntBillUnRedWriteOffService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("biztype");
        selector.add("writeoffpreintbillid");
        selector.add("actualinstamt");
        return selector;
    }

    @Override
    public void process(DynamicObject[] preIntBills) throws KDException {
        List<Long> srcPreIntIds = new ArrayList<>(preIntBills.length);
        List<Long> redWriteOffIds = new ArrayList<>(preIntBills.length);

        // 获取反向核销计息单、反向核销源计息单ID
        for (DynamicObject redWriteOffPreInt : preIntBills) {
            // Bills of any other business type are skipped and are neither restored nor deleted.
            if(CurrentBizTypeEnum.isReversePreInt(redWriteOffPreInt.getString("biztype"))){
                // writeoffpreintbillid is the source key that the red write-off service stored on
                // each clone.
                srcPreIntIds.add(redWriteOffPreInt.getLong("writeoffpreintbillid"));
                redWriteOffIds.add(redWriteOffPreInt.getLong("id"));
            }
        }
        // 加载反向核销源计息单
        DynamicObject[] preInts = TmcDataServiceHelper.load("ifm_currentintbill",
                "begindate,writeoffamt, nowriteoffamt, actpreinstamt, writeoffstatus,actualinstamt,intobject,settlecenter",
                new QFilter[]{new QFilter("id", "in", srcPreIntIds)});
        // Two reverse bills that point at the same source add the same id twice, but the "in"
        // filter loads that source only once.
        for (DynamicObject preInt : preInts) {
            // The amounts go back to the unwritten state: actualinstamt 100 gives nowriteoffamt
            // 100 and writeoffamt 0.
            preInt.set("nowriteoffamt",preInt.get("actualinstamt"));
            preInt.set("writeoffamt",BigDecimal.ZERO);
            preInt.set("writeoffstatus",WriteOffStatusEnum.NO_WRITEOFF.getValue());
            // 反写活期利息计息主体计息已预提日期
            SettleIntWriteOffHelper.writeBackIntObjectPreIntDay(preInt);
        }
        // 更新原预提计息单核销状态、核销金额、未核销金额
        SaveServiceHelper.save(preInts);
        // 删除反向核销的预提利息
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ifm_currentintbill");
        // The reverse bills are deleted by key only after the sources have been saved.
        DeleteServiceHelper.delete(entityType, redWriteOffIds.toArray());
    }
}
