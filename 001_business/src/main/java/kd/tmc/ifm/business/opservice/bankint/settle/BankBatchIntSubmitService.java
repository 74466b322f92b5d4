/*
 * Pushes each row of a batch bank interest settlement list into a saved bank interest bill, while
 * holding a mutex on the rows' interest objects. process locks every row's intobject under the
 * "submit" key and fails the whole list if any lock is held elsewhere. It then calls
 * pushBankIntBills, which saves one bill per row and collects the saved ids, and releases the
 * locks in finally. checkFail then compares the number of saved ids with the number of rows and,
 * on a shortfall, returns the list to saved status and throws. pushBankIntBills fills the same
 * intBillIds list that checkFail reads, so the two must run in that order.
 */
package kd.tmc.ifm.business.opservice.bankint.settle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.BatchIntHelper;

/**
 * @description: 银行批量利息结算清单提交-下推
 */

public class BankBatchIntSubmitService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bizdate");
        selector.add("entry");
        selector.add("inneracct");
        selector.add("sourceentryid");
        selector.add("interestamt");
        selector.add("currency");
        selector.add("company");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("intdays");
        selector.add("intdetail_tag");
        selector.add("inttype");
        selector.add("settlecenter");
        selector.add("org");
        selector.add("rate");
        selector.add("principle");
        selector.add("intbillid");
        selector.add("intcomment");
        selector.add("intdetailnum");
        selector.add("intobject");
        selector.add("intsource");
        selector.add("actualinstamt");
        selector.add("status");
        selector.add("biztype");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
            //定义参数列表
            String batchNo = dataEntity.getString("billno");
            String bizType = dataEntity.getString("biztype");
            // Filled by pushBankIntBills with the id of each bill it saves, in row order;
            // checkFail reads its size and contents.
            List intBillIds = new ArrayList(entry.size());
            //待加锁
            List<String> intobjectIds = entry.stream().map(v -> v.getDynamicObject("intobject")
                    .getPkValue().toString()).collect(Collectors.toList());
            // batchRequest returns a flag for each id; an id whose lock could not be taken maps to
            // false.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(intobjectIds, "ifm_intobject", "submit");
            //获取加锁成功的
            List<String> lockIds = lockResultMap.entrySet().stream().filter(Map.Entry::getValue)
                    .map(Map.Entry::getKey).collect(Collectors.toList());
            try {
                //加锁失败的为有人同时操作
                String lockErrorBillNos = entry.stream().filter(b -> Boolean.FALSE.equals(
                        lockResultMap.get(b.getDynamicObject("intobject").getPkValue().toString())))
                        .map(b -> b.getDynamicObject("intobject").getString("name"))
                        .collect(Collectors.joining(","));
                if (EmptyUtil.isNoEmpty(lockErrorBillNos)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("%s正在下推银行计息对象结息处理, 请稍后重试。", "BankBatchIntSubmitService_2", "tmc-ifm-business",
                                    new Object[0]),
                                    lockErrorBillNos));
                }
                this.pushBankIntBills(entry, batchNo, bizType, intBillIds);
            } catch (Exception e) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("下推银行计息对象结息处理失败:%s。", "BankBatchIntSubmitService_3", "tmc-ifm-business",
                                new Object[0]),
                                e.getMessage()));
            } finally {
                // 解锁
                if (!lockIds.isEmpty()) {
                    MutexServiceHelper.batchRelease(lockIds, "ifm_intobject", "submit");
                }
            }
            this.checkFail(intBillIds, dataEntity, entry);
        }
    }

    private void checkFail(List intBillIds, DynamicObject batchIntBill, DynamicObjectCollection batchInEntrys) {
        // 说明有数据没下推成功
        if (intBillIds.size() < batchInEntrys.size()) {
            // 保持单据存在即可
            DynamicObjectCollection batchEntrys = batchIntBill.getDynamicObjectCollection("entry");
            for (DynamicObject intEntry : batchEntrys) {
                // Only rows whose intbillid equals one of the ids collected in this run have
                // status, intdetailnum and intbillid blanked.
                if (intBillIds.contains(intEntry.getLong("intbillid"))) {
                    intEntry.set("status", "");
                    intEntry.set("intdetailnum", null);
                    intEntry.set("intbillid", null);
                }
            }
            // The list is set back to saved status and persisted through the "save" operation
            // before the exception is thrown.
            batchIntBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            TmcOperateServiceHelper.execOperate("save",
                    batchIntBill.getDataEntityType().getName(), new DynamicObject[]{
                            batchIntBill},
                    OperateOption.create(), true);

            //提交失败，

            throw new KDBizException(ResManager.loadKDString("有提交失败的记录，请重新提交，或者删除。", "BankBatchIntSubmitService_0", "tmc-ifm-business",
                    new Object[0]));
        }
    }

    private void pushBankIntBills(DynamicObjectCollection entry, String batchNo, String bizType, List intBillIds) {
        OperationResult result = null;
        for (DynamicObject row : entry) {
            // 每行重新判断保存结果，避免沿用上一行的结果
            result = null;
            // Builds this row's bank interest bill from the row, the batch number and the business
            // type.
            DynamicObject targetBill = BatchIntHelper.pushIntBill(row, batchNo, bizType, "ifm_currentintbill_bank");
            try {
                // 只保存，不提交
                OperationResult saveResult = TmcOperateServiceHelper.execOperate("save", "ifm_currentintbill_bank"
                                , new DynamicObject[]{targetBill}, OperateOption.create(),
                        false);
                // A refused save is a failure of its row, as a save that throws is.
                if (!saveResult.isSuccess()) {
                    throw new KDBizException(saveResult.getMessage());
                }
                result = saveResult;
            } catch (Exception e) {
                // Same truncation rule as in the audit service: a message over 50 characters is
                // cut to its first 40.
                String message = String.valueOf(e.getMessage());
                row.set("status", "fail");
                row.set("intcomment", String.format(ResManager.loadKDString("利息单生成失败：%s", "BankBatchIntSubmitService_1", "tmc-ifm-business",
                        new Object[0]),
                        message.length() > 50 ? message.substring(0, 40) : message));
            }
            // A null result means the save failed. That row keeps its fail status and comment.
            if (result == null) {
                // Returning here leaves the later rows unpushed and skips writeBackIntDetail, so
                // intBillIds ends up shorter than the row count and checkFail throws.
                return;
            }

            //获取结息单ID
            Object intBillId = result.getSuccessPkIds().toArray()[0];
            intBillIds.add(intBillId);
        }
        // Reached only when every row saved; hands the entry rows and the collected ids, which are
        // in row order, to BatchIntHelper.writeBackIntDetail.
        BatchIntHelper.writeBackIntDetail(entry, intBillIds);
    }
}
