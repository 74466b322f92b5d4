/*
 * On unaudit of batch bank interest settlement lists, removes the interest bills their entry rows
 * created and then blanks the rows' links. deleteIntDetails gathers every row's intbillid across
 * all lists and loads the bills that still exist. It backs audited bills out with "unaudit" and
 * submitted bills with "unsubmit", then deletes every loaded bill. clearIntDetail runs after it
 * and sets each row's intbillid to 0 and its intdetailnum and status to empty strings.
 */
package kd.tmc.ifm.business.opservice.bankint.settle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 银行批量利息结算清单-反审核-清除关联利息单
 */
public class BankIntBatchUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("intbillid");
        selector.add("status");
        selector.add("intdetailnum");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        //1. 删除单据
        this.deleteIntDetails(dataEntities);
        //2. 清空关联数据
        this.clearIntDetail(dataEntities);
    }


    //清除关联生成的利息单结息明细
    private void clearIntDetail(DynamicObject[] bankBatchIntBills) {
        for (DynamicObject bankBatchIntBill : bankBatchIntBills) {
            DynamicObjectCollection entry = bankBatchIntBill.getDynamicObjectCollection("entry");
            entry.forEach(row -> {
                // Cleared on every row, whether or not a bill was found and deleted for it.
                row.set("intbillid", 0);
                row.set("intdetailnum", "");
                row.set("status", "");
            });
        }
    }

    //删除关联生成的利息单结息明细
    private void deleteIntDetails(DynamicObject[] dataEntities) {
        // Ids from all lists are collected together so the bills are loaded and operated on in one
        // batch.
        List<Object> intDetails = new ArrayList<>(16);
        for (DynamicObject bankBatchIntBill : dataEntities) {
            DynamicObjectCollection entry = bankBatchIntBill.getDynamicObjectCollection("entry");
            intDetails.addAll(entry.stream().map(v -> v.get("intbillid")).collect(Collectors.toList()));
        }

        if (EmptyUtil.isNoEmpty(intDetails)) {
            // 查询关联数据，本身存在才需要反审核与删除
            DynamicObject[] bankInts = TmcDataServiceHelper.load("ifm_currentintbill_bank",
                    "id,billstatus", new QFilter[]{new QFilter("id", "in", intDetails)});
            // When no bill is found there is nothing to back out or delete, and process still goes
            // on to clear the rows.
            if (EmptyUtil.isEmpty(bankInts)) return;
            OperateOption operateOption = OperateOption.create();
            // The same option, with "operatebybatch" set to "true", is passed to all three
            // operations below.
            operateOption.setVariableValue("operatebybatch", "true");
            //如果是已审核，反审核
            Object[] auditBillIds = Arrays.stream(bankInts).filter(v -> StringUtils.equals(v.getString("billstatus"),
                    BillStatusEnum.AUDIT.getValue())).map(DataEntityBase::getPkValue).toArray();
            //如果是已提交，撤销提交
            Object[] submitBillIds = Arrays.stream(bankInts).filter(v -> StringUtils.equals(v.getString("billstatus"),
                    BillStatusEnum.SUBMIT.getValue())).map(DataEntityBase::getPkValue).toArray();
            if (EmptyUtil.isNoEmpty(auditBillIds)) {
                TmcOperateServiceHelper.execOperate("unaudit",
                        "ifm_currentintbill_bank", auditBillIds, operateOption);
            }
            // Audited and submitted bills each need their own reverse operation, so they are
            // handled separately; bills in any other status skip both.
            if (EmptyUtil.isNoEmpty(submitBillIds)) {
                TmcOperateServiceHelper.execOperate("unsubmit",
                        "ifm_currentintbill_bank", submitBillIds, operateOption);
            }
            // The ids come from the loaded bills rather than from the rows, so delete covers every
            // existing bill whatever its status.
            Object[] intBillIds = Arrays.stream(bankInts).map(DataEntityBase::getPkValue).toArray();
            // 兜底删除
            TmcOperateServiceHelper.execOperate("delete",
                    "ifm_currentintbill_bank", intBillIds, operateOption);
        }
    }

}
