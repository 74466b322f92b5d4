/*
 * Prepares receipt transaction bills on save: each bill is marked paid, gets transaction details,
 * and gets a generated bank check flag when that field is blank. Bills with a settlement
 * organization are sent to a voucher white-list call for audit. afterProcess books inner fund
 * collection bills to the journal and asynchronously matches the detail ids gathered in process,
 * so process must run first on the same instance. handlerException cancels the journal for inner
 * fund collection bills.
 */
package kd.tmc.ifm.business.opservice.rectransbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.RecTransPayStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

public class RecTransSaveService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(RecTransSaveService.class);
    //交易明细Id集合 用于异步认领
    private List<Long> transDetailIds = new ArrayList<>();

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        Map<Long, Long> billIdToSorgMap=new HashMap<>(dataEntities.length);
        for (DynamicObject transBill : dataEntities) {

            // Bills sourced from fca_transupbill are forced to inner fund collection, which later
            // decides both journal booking and detail matching.
            if(transBill.get("sourcebilltype")!=null&&"fca_transupbill".equals(transBill.getString("sourcebilltype"))){
                transBill.set("transtype",TransTypeEnum.INNER_FUND_COLLECTION.getValue());
            }

            String genCode = GenBankcheckCode.genCode();
            Object bankFlag = transBill.get("bankcheckflag");
            // Only a flag that is present but empty is replaced. A null flag stays null and an
            // existing value is kept.
            if (null != bankFlag && EmptyUtil.isEmpty(bankFlag.toString())) {
                transBill.set("bankcheckflag", genCode);
            }

            //生成交易明细
            createTransDetail(transBill);
            DynamicObject scorg = transBill.getDynamicObject("scorg");
            if (EmptyUtil.isNoEmpty(scorg)){
                billIdToSorgMap.put(transBill.getLong("id"), scorg.getLong("id"));
            }
        }
        // The map is keyed by bill id, so each bill appears once. Bills without scorg are left out
        // of both the id list and the map.
        VoucherHelper.voucherWhiteListOpe("ifm_rectransbill","audit",new ArrayList<>(billIdToSorgMap.keySet()),billIdToSorgMap,true);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            String transType = (String) dataEntity.get("transtype");
            // 如果是内部收款，需要记账
            if(transType.equals(TransTypeEnum.INNER_FUND_COLLECTION.getValue())){
                JournalBookHelper.doBookJournal(dataEntity);
            }
        }
        //异步执行认领
        ThreadPools.executeOnceIncludeRequestContext("matchbillintelrec", () -> {
            TransDetailHelper.matchBillByBankCheckFlag(this.transDetailIds, false);
        });
    }

    private void createTransDetail(DynamicObject transBill) {
        transBill.set("paidstatus", RecTransPayStatusEnum.PAID.getValue());
        DynamicObject[] transDetailArr = TransDetailService.createTransDetail(transBill);
        String transType = (String)transBill.get("transtype");
        // Only inner deduction, inner fund collection and types the helper reports as needing cash
        // bill matching add detail ids for the async match. Other types still get details created.
        if (TransTypeEnum.INNER_DEDUCTION.getValue().equals(transType)
                ||TransTypeEnum.INNER_FUND_COLLECTION.getValue().equals(transType)
                || TransDetailHelper.isNeedMatchCasBill(transType)) {
            List<Long> detailIds = TransDetailHelper.getTransDetails(transDetailArr, false);
            transDetailIds.addAll(detailIds);
        }
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // 冲回已记账的日记簿
        List<Long> cancleSuccessPks = new ArrayList<>(dataEntities.length);
        for (DynamicObject dt : dataEntities) {
            String transType = dt.getString("transtype");
            // 如果是内部收款
            if(transType.equals(TransTypeEnum.INNER_FUND_COLLECTION.getValue())){
                cancleSuccessPks.add((Long) dt.getPkValue());
            }
        }
        // The entity name comes from the first bill, so the whole batch is cancelled under one
        // entity type.
        JournalBookHelper.cancelJournal(dataEntities[0].getDataEntityType().getName(),cancleSuccessPks);
    }
}
