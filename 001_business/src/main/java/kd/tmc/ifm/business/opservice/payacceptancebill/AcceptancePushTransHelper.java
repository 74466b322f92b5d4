/*
 * Pushes acceptance bills down into financial transaction bills ("ifm_transhandlebill") and
 * returns any source bill whose push fails to the accepting state. autoTrans pushes in bulk, saves
 * the results, matches saved transaction bills back to their sources by "sourcebillid", and
 * records an error on opResult for each unmatched source bill. It then submits the inner-transfer
 * bills. pushToTrans runs the single "pushandsave" operation on the acceptance bills instead. Both
 * methods use rollback, which saves the reset statuses in a transaction of its own.
 */
package kd.tmc.ifm.business.opservice.payacceptancebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.PayAcceptBizStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;

public class AcceptancePushTransHelper {
    private  static Log logger = LogFactory.getLog(AcceptancePushTransHelper.class);

    /**
     * 自动生成金融交易单
     * @param infos：承兑信息源单数据
     * @throws KDBizException
     */
    public static void autoTrans(DynamicObject[] infos,OperationResult opResult) throws KDException {
        // Stays null only if the push throws, and that path always ends in an exception, so the
        // loop below never sees null.
        DynamicObject[] transBills = null;
        try {
            //下推
            String sourceEntity = infos[0].getDataEntityType().getName();
            // An empty infos array fails on infos[0] inside this try; the catch then rolls back
            // nothing and rethrows.
            Object[] pkIds = Arrays.stream(infos).map(o->o.getPkValue()).toArray();
            transBills = TmcBotpHelper.batchPush(pkIds, sourceEntity, "ifm_transhandlebill");
        } catch (Exception exception) {
            // 下推出错，回滚所有状态
            rollback(infos);
            logger.error(exception);
            // Any push failure rolls back every source bill in the batch, not just the one that
            // failed.
            throw new KDBizException(String.valueOf(exception));
        }
        //内部转账，状态直接置为已审核
        for (DynamicObject bill : transBills) {
            String transType = bill.getString("transtype");
            // Inner transfers are saved already audited; other transaction types keep the status
            // the push gave them.
            if (TransTypeEnum.INNER_TRANSFER.getValue().equals(transType)) {
                bill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            }
        }
        // Runs without throwing, so bills that fail to save are reported in the result instead of
        // aborting the others.
        OperationResult pushSaveResult = TmcOperateServiceHelper.execOperateWithoutThrow("save", "ifm_transhandlebill", transBills,
                OperateOption.create());
        List<IOperateInfo> errorInfos = pushSaveResult.getAllErrorOrValidateInfo();
        if(errorInfos != null && errorInfos.size()>0){
            StringBuilder sBuilder = new StringBuilder();
            for(IOperateInfo errorInfo : errorInfos){
                sBuilder.append(errorInfo.getMessage());
                sBuilder.append(';');
            }

            // Save errors are only logged here; the affected source bills are handled by the
            // match-back below.
            logger.error("生成内部金融交易单保存失败", sBuilder.toString());
        }
        // 下推成功
        // 根据交易单传的id反查源单
        // 保存失败的直接回滚
        List<Object> successPkIds = pushSaveResult.getSuccessPkIds();
        // If nothing was saved, the whole batch returns to accepting and the operation fails.
        if (successPkIds == null || successPkIds.size() == 0) {
            rollback(infos);
            throw new KDBizException(ResManager.loadKDString("生成内部金融交易单失败","AcceptancePushTransHelper_0","tmc-ifm-business"));
        }
        QFilter qFilter = new QFilter("id", "in", successPkIds);
        // Reloads only the saved bills, with just the fields needed to link back to the source and
        // pick out inner transfers.
        DynamicObject[] newTransBills = TmcDataServiceHelper.load("ifm_transhandlebill", "id,transtype,sourcebillid", qFilter.toArray());
        List<Long> innerTransferBillId = new ArrayList<>(10);
        List<Long> successPushIds = new ArrayList<>(10);
        //补充：当批量下推交易单时，部分交易单保存失败，则源单整张单据回滚
        for (DynamicObject bill : newTransBills) {
            Long sourceBillid = bill.getLong("sourcebillid");
            // A source bill counts as pushed when at least one saved transaction bill points back
            // to it.
            successPushIds.add(sourceBillid);
            String transType = bill.getString("transtype");
            if (TransTypeEnum.INNER_TRANSFER.getValue().equals(transType)) {
                innerTransferBillId.add(bill.getLong("id"));
            }
        }
        List<DynamicObject> failedPushed = new ArrayList<>(10);
        for (DynamicObject obj : infos) {
            Long billId = obj.getLong("id");
            // Compares by Long equality; for example, if sources 1, 2 and 3 were pushed but only
            // bills pointing to 1 and 3 saved, source 2 is rolled back.
            if (!successPushIds.contains(billId)) {
                failedPushed.add(obj); // 下推不成功的全部回滚到承兑中
            }
        }
        // Unmatched sources are rolled back and reported one by one on the caller's opResult, so
        // the rest of the batch can still succeed.
        if (failedPushed.size() > 0) {
            rollback(failedPushed.toArray(new DynamicObject[0]));
            for(DynamicObject obj: failedPushed){
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setPkValue(obj.getPkValue());
                    String billno = obj.getString("billno");
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s生成内部金融交易单失败", "PayAcceptanceSubmitService_0", "tmc-ifm-business"), billno));
                    opResult.addErrorInfo(operateErrorInfo);
            }

        }
        // With no inner-transfer bills there is nothing left to submit.
        if (innerTransferBillId.size() == 0) {
            return;
        }
        //内部转账进行自动提交
        OperationResult commitInnerTransResult = TmcOperateServiceHelper.execOperateWithoutThrow("commitifm", "ifm_transhandlebill",
                innerTransferBillId.toArray(), OperateOption.create());
        // A failed auto-submit is only logged: the transaction bills stay saved and the source
        // bills keep their status.
        if(!commitInnerTransResult.isSuccess()){
            List<IOperateInfo> commitErrors = commitInnerTransResult.getAllErrorOrValidateInfo();
            StringBuilder errBuilder = new StringBuilder();
            for(IOperateInfo errorInfo : commitErrors){
                errBuilder.append(errorInfo.getMessage());
                errBuilder.append(';');
            }

            logger.error("自动提交内部金融有失败的",errBuilder.toString());
        }
    }

    public static void pushToTrans(DynamicObject[] dynamicObjects) throws KDException {
        try {
            // The "pushandsave" operation on the acceptance bills does the push and save in one
            // call; any exception from it rolls back all of them.
            TmcOperateServiceHelper.execOperate("pushandsave", "ifm_payacceptancebill", dynamicObjects, OperateOption.create());
        }catch (Exception exception){
            // 下推出错，回滚所有状态
            rollback(dynamicObjects);
            logger.error("生成金融交易单失败", exception);
            throw new KDBizException(ResManager.loadKDString("生成内部金融交易单失败，错误信息：%s", "AcceptancePushTransHelper_1", "tmc-ifm-business", exception));
        }
    }


    /**
     * 状态回滚到承兑中
     * @param dynamicObjects
     */
    static void rollback(DynamicObject[] dynamicObjects){
        // 需要回滚status状态
        List<DynamicObject> rollbackBillList = new ArrayList<>(10);
        // Statuses are changed on the caller's objects themselves, so the caller also sees the
        // reset values after this returns.
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("bizstatus",PayAcceptBizStatusEnum.ACCEPTING.getValue());
            dynamicObject.set("billstatus",BillStatusEnum.SUBMIT.getValue());

            rollbackBillList.add(dynamicObject);
        }
        if(rollbackBillList.size()>0){
            // The save runs in a new transaction opened by TX.requiresNew, separate from the
            // caller's transaction.
            try(TXHandle handle = TX.requiresNew()){
                try {
                    SaveServiceHelper.save(rollbackBillList.toArray(new DynamicObject[0]));
                }catch (Exception e){
                    logger.error(e);
                    // Marks the new transaction for rollback before rethrowing, so a failed save
                    // commits none of the reset statuses.
                    handle.markRollback();
                    throw e;
                }
            }
        }
    }
}
