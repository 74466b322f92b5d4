/*
 * Handles the charge-back (return) of business-deal center bills. Each bill is marked D, and for
 * fin_apply its contractbillno is cleared. The upstream source bill is then loaded by sourcebillid
 * from an entity chosen by applitype, with only the columns that type updates. Its status fields
 * are set according to the apply type. The BOTP relation to the source is removed except for
 * contract_change_apply. Current bills are updated and upstream bills saved in one batch at the
 * end. A repayment's interest bill is saved at once inside the loop.
 */
package kd.tmc.ifm.business.opservice.bizdeal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;

/**
 * 立项申请单打回-业务处理中心
 */
public class BizDealCenterChargeBackService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("businessstatus");
        selector.add("applitype");
        selector.add("sourcebillno");
        selector.add("sourcebillid");
        selector.add("iscallint");
        selector.add("creditor");
        selector.add("contractbillno");
        selector.add("contractamt");
        selector.add("amount");
        selector.add("iscycleloan");
        selector.add("repayaccount");
        selector.add("accountbank");
        selector.add("actinterest");
        selector.add("dealopinion");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Both lists are filled one entry per bill, so the two batch writes after the loop cover
        // every selected bill.
        List<DynamicObject> currlist = new ArrayList<>(dataEntities.length);
        List<DynamicObject> upStreamlist = new ArrayList<>(dataEntities.length);
        for (DynamicObject billDyn : dataEntities) {
            String appliType = billDyn.getString("applitype");
            //当前单据处理
            dealCurrentBill(billDyn, appliType);

            //上游单据处理
            dealUpStreamBill(billDyn, appliType, upStreamlist);

            // Contract change applies keep their BOTP link to the source bill; every other type
            // has the ifm_bizdealbill relation between source and this bill removed.
            if(!InnerLoanAppliTypeEnum.contract_change_apply.getValue().equals(appliType)){
                TmcBotpHelper.deleteRation("ifm_bizdealbill", billDyn.getLong("sourcebillid"), billDyn.getLong("id"));
            }
            currlist.add(billDyn);
        }
        // Current bills go through update and upstream bills through save.
        SaveServiceHelper.update(currlist.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(upStreamlist.toArray(new DynamicObject[0]));
    }

    /**
     * 当前单据处理
     */
    private void dealCurrentBill(DynamicObject billDyn, String appliType) {
        billDyn.set("businessstatus", "D");//打回
        if (InnerLoanAppliTypeEnum.fin_apply.getValue().equals(appliType)) {
            billDyn.set("contractbillno", null);
        }
    }

    /**
     * 上游单据处理
     */
    private void dealUpStreamBill(DynamicObject billDyn, String appliType, List<DynamicObject> upStreamlist) {
        long srcBillId = billDyn.getLong("sourcebillid");
        QFilter qFilter = new QFilter("id", "=", srcBillId);
        // The entity name and the column list both come from appliType. For example, repay_apply
        // loads cfm_repaymentbill with only settlestatus and bitbackinfo, which are exactly the
        // fields the else branch sets.
        DynamicObject resultDyn = BusinessDataServiceHelper.loadSingle(getEntityNameFromAppliType(appliType), getUpdateColumnFromAppliType(appliType), qFilter.toArray());
        if (InnerLoanAppliTypeEnum.fin_apply.getValue().equals(appliType)) {
            // The financing apply gets businessstatus 5 and the dealer's opinion as its return
            // info.
            resultDyn.set("businessstatus", "5");
            resultDyn.set("bitbackinfo", billDyn.getString("dealopinion"));

        } else if(InnerLoanAppliTypeEnum.contract_change_apply.getValue().equals(appliType)){
            // A contract change apply is sent back to saved status with confirmstatus yetreturn
            // and bizstatus 3; no return opinion is written for it.
            resultDyn.set("confirmstatus","yetreturn");
            resultDyn.set("bizstatus","3");
            resultDyn.set("billstatus",BillStatusEnum.SAVE.getValue());
        }else if(InnerLoanAppliTypeEnum.loan_change_apply.getValue().equals(appliType)){
            resultDyn.set("bizstatus", "5");
            resultDyn.set("settlestatus", "bitback");
            resultDyn.set("confirmstatus", "yetreturn");
            resultDyn.set("bitbackinfo", billDyn.getString("dealopinion"));
        }
        else {
            // This branch covers loan_apply, repay_apply, int_apply, extend_apply and any other
            // type: each gets settlestatus bitback and the opinion.
            resultDyn.set("settlestatus", "bitback");
            resultDyn.set("bitbackinfo", billDyn.getString("dealopinion"));
            if (InnerLoanAppliTypeEnum.repay_apply.getValue().equals(appliType) && billDyn.getBoolean("iscallint")) {
                // A repayment that also called interest has its interest bill, found by
                // repaymentid, returned too. It reuses the repay column list, whose settlestatus
                // and bitbackinfo are the fields set here. It is saved immediately rather than
                // being added to upStreamlist.
                DynamicObject intBill = BusinessDataServiceHelper.loadSingle("cfm_interestbill", getUpdateColumnFromAppliType(appliType), new QFilter[]{new QFilter("repaymentid", "=", srcBillId)});
                if (intBill != null) {
                    intBill.set("settlestatus", "bitback");
                    intBill.set("bitbackinfo", billDyn.getString("dealopinion"));
                    SaveServiceHelper.save(new DynamicObject[]{intBill});
                }
            } else if (InnerLoanAppliTypeEnum.extend_apply.getValue().equals(appliType)) {
                // Only extension applies also get confirmstatus, which is in their column list.
                resultDyn.set("confirmstatus", "yetreturn");
            }
        }

        upStreamlist.add(resultDyn);
    }

    /**
     * Maps apply types to upstream entity names; an unmatched type yields an empty name.
     */
    private String getEntityNameFromAppliType(String appliType) {
        String entityName = "";
        switch (appliType) {
            case "fin_apply":
                entityName = "cfm_loan_apply";
                break;
            case "loan_apply":
                entityName = "cfm_loanbill";
                break;
            case "repay_apply":
                entityName = "cfm_repaymentbill";
                break;
            case "int_apply":
                entityName = "cfm_interestbill";
                break;
            case "extend_apply":
                entityName = "ifm_contractextendbill";
                break;
            case "contract_change_apply":
                entityName = "cfm_contract_apply";
                break;
            case "loan_change_apply":
                entityName = "cfm_apply_loanbill";
                break;

            default:
                break;
        }
        return entityName;
    }

    /**
     * The column list must include every field dealUpStreamBill sets for the type, since only
     * these columns are loaded. repay_apply, int_apply and any unmatched type fall to the default
     * settlestatus,bitbackinfo.
     */
    private String getUpdateColumnFromAppliType(String appliType) {
        String updateColumnStr = "";
        if ("fin_apply".equals(appliType)) {
            updateColumnStr = "businessstatus,bitbackinfo";
        } else if ("loan_apply".equals(appliType)) {
            updateColumnStr = "settlestatus,drawtype,bitbackinfo";
        } else if("contract_change_apply".equals(appliType)) {
            updateColumnStr = "confirmstatus,bizstatus,billstatus";
        } else if("extend_apply".equals(appliType)) {
            updateColumnStr = "settlestatus,confirmstatus,bitbackinfo";
        } else if("loan_change_apply".equals(appliType)){
            updateColumnStr = "settlestatus,confirmstatus,bizstatus,bitbackinfo";
        }else {
            updateColumnStr = "settlestatus,bitbackinfo";
        }
        return updateColumnStr;
    }
}
