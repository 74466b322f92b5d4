/*
 * Blocks unauditing a loan-change business deal once the drawn loan bill has gained later
 * documents. For each entity whose applitype is a loan-change apply, validate loads the source
 * cfm_apply_loanbill and passes it to checkAfterChgBill. That method takes the apply bill's
 * modifytime as a cut-off and runs seven independent lookups for bills linked to the loan bill and
 * created at or after that time: repayment, batch interest, interest, batch accrual, accrual,
 * extension and rate adjustment. Each hit adds its own error naming the loan bill number and the
 * found bill number, so one entity can collect several messages.
 */
package kd.tmc.ifm.business.validator.bizdeal;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillTypeEnum;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;

public class BizDealLoanChgUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // applitype is added so validate can pick out loan-change deals without loading the whole
        // bill.
        List<String> selector = super.getSelector();
        selector.add("applitype");
        selector.add("sourcebillno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity ede : dataEntity) {
            DynamicObject bizDeal = ede.getDataEntity();
            // Deals of any other apply type pass without a single query.
            if (InnerLoanAppliTypeEnum.isLoanChangeApply(bizDeal.getString("applitype"))) {
                // The source bill id is the key of the cfm_apply_loanbill record; only the fields
                // the later checks need are fetched.
                Long srcId = bizDeal.getLong("sourcebillid");
                QFilter qFilter = new QFilter("id", QCP.equals, srcId);
                DynamicObject applyBill = QueryServiceHelper.queryOne("cfm_apply_loanbill", "id, loanbill, loanbillno, modifytime", qFilter.toArray());
                checkAfterChgBill(ede, applyBill);
            }
        }
    }


    /**
     * No check returns early, so a maintainer adding an eighth lookup only appends another
     * query-and-message block; messages use keys _3 to _9 of the same resource group.
     */
    private void checkAfterChgBill(ExtendedDataEntity dataEntity, DynamicObject applyBill) {
        // A bill counts as added after the change when its createtime is at or after this value,
        // so one created in the same instant as the change also blocks the unaudit.
        Date modifyTime = applyBill.getDate("modifytime");
        Long loanBillId = applyBill.getLong("loanbill");
        String loanBillNo = applyBill.getString("loanbillno");
        //校验变更后是否有还款单/本金收回单，有则不允许反审核
        DynamicObject repaymentBill = getAfterChgRepaymentBill(loanBillId, modifyTime);
        if (EmptyUtil.isNoEmpty(repaymentBill)){
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("提款单%1$s存在变更后新增的还款/本金收回单%2$s，不允许反审核。",
                            "LoanBillApplyUnAuditValidator_3", "tmc-ifm-business",
                            loanBillNo, repaymentBill.getString("billno")));
        }
        //校验变更后是否有付息单批次，有则不允许反审核
        DynamicObject afterChgPayIntBatch = queryAfterChgPayIntBatch(loanBillId, modifyTime);
        if (EmptyUtil.isNoEmpty(afterChgPayIntBatch)) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("提款单%1$s存在变更后新增的批量付息/收息单%2$s，不允许反审核。",
                            "LoanBillApplyUnAuditValidator_4", "tmc-ifm-business",
                            loanBillNo, afterChgPayIntBatch.getString("billno")));
        }
        //校验变更后是否有付息单，有则不允许反审核
        DynamicObject afterChgPayInt = queryAfterChgPayInt(loanBillId, modifyTime);
        if (EmptyUtil.isNoEmpty(afterChgPayInt)) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("提款单%1$s存在变更后新增的付息/收息单%2$s，不允许反审核。",
                            "LoanBillApplyUnAuditValidator_5", "tmc-ifm-business",
                            loanBillNo, afterChgPayInt.getString("billno")));
        }
        //校验变更后是否有批量预提单批次，有则不允许反审核
        DynamicObject afterChgPreIntBatch = queryAfterChgPreIntBatch(loanBillId, modifyTime);
        if (EmptyUtil.isNoEmpty(afterChgPreIntBatch)) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("提款单%1$s存在变更后新增的批量付息/收息预提单%2$s，不允许反审核。",
                            "LoanBillApplyUnAuditValidator_6", "tmc-ifm-business",
                            loanBillNo, afterChgPreIntBatch.getString("billno")));
        }
        //校验变更后是否有预提单，有则不允许反审核
        DynamicObject afterChgPreInt = queryAfterChgPreInt(loanBillId, modifyTime);
        if (EmptyUtil.isNoEmpty(afterChgPreInt)) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("提款单%1$s存在变更后新增的付息/收息预提单%2$s，不允许反审核。",
                            "LoanBillApplyUnAuditValidator_7", "tmc-ifm-business",
                            loanBillNo, afterChgPreInt.getString("billno")));
        }
        //校验变更后是否有提款展期单，有则不允许反审核
        DynamicObject afterChgExtend = queryAfterChgExtend(loanBillId, modifyTime);
        if (EmptyUtil.isNoEmpty(afterChgExtend)) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("提款单%1$s存在变更后新增的展期单%2$s，不允许反审核。",
                            "LoanBillApplyUnAuditValidator_8", "tmc-ifm-business",
                            loanBillNo, afterChgExtend.getString("billno")));
        }
        //校验变更后是否有利率调整单，有则不允许反审核
        DynamicObject afterChgAdjust = queryAfterChgAdjust(loanBillId, modifyTime);
        if(EmptyUtil.isNoEmpty(afterChgAdjust)){
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("提款单%1$s存在变更后新增的利率调整单%2$s，不允许反审核。",
                            "LoanBillApplyUnAuditValidator_9", "tmc-ifm-business",
                            loanBillNo, afterChgAdjust.getString("billno")));
        }
    }


    /**
     * 查询变更后的还款/本金收回单
     */
    public static DynamicObject getAfterChgRepaymentBill(Long loanBillId, Date modifyTime) {
        // Repayment bills reach the loan bill through the e_loanbill field of their loans entry,
        // so a match on any entry row is enough.
        QFilter qFilter = new QFilter("loans.e_loanbill", QCP.equals, loanBillId)
                .and("createtime", QCP.large_equals, modifyTime);
        return QueryServiceHelper.queryOne("cfm_repaymentbill", "billno", qFilter.toArray());
    }

    /**
     * 查询变更后的付息单批次（提款单）
     */
    public static DynamicObject queryAfterChgPayIntBatch(Long loanBillId, Date modifyTime) {
        // The biztype filter keeps only LOAN batches; other batches stored in the same entity and
        // naming this loan bill on an entry row are ignored.
        return QueryServiceHelper.queryOne("cfm_intbill_batch_loan", "id, billno",
                new QFilter[]{new QFilter("entry.loanbillid", QCP.equals, loanBillId)
                        .and("createtime", QCP.large_equals, modifyTime)
                        .and("biztype", QCP.equals, BillTypeEnum.LOAN.getValue())});
    }

    /**
     *  查询变更后的付息单（提款单）
     */
    public static DynamicObject queryAfterChgPayInt(Long loanBillId, Date modifyTime) {
        // Single interest bills point to the loan bill through their header sourcebillid, not
        // through an entry row.
        return QueryServiceHelper.queryOne("cfm_interestbill", "id, billno",
                new QFilter[]{new QFilter("sourcebillid", QCP.equals, loanBillId)
                        .and("createtime", QCP.large_equals, modifyTime)});
    }

    /**
     *  查询变更后的预提单批次（提款单）
     */
    public static DynamicObject queryAfterChgPreIntBatch(Long loanBillId, Date modifyTime) {
        // Same shape as the interest batch lookup, but on cfm_intbill_batch_pre and limited to the
        // PREINT business type.
        return QueryServiceHelper.queryOne("cfm_intbill_batch_pre", "id, billno",
                new QFilter[]{new QFilter("entry.loanbillid", QCP.equals, loanBillId)
                        .and("createtime", QCP.large_equals, modifyTime)
                        .and(new QFilter("biztype", QCP.equals, BillTypeEnum.PREINT.getValue()))});
    }


    /**
     *  查询变更后的预提单（提款单）
     */
    public static DynamicObject queryAfterChgPreInt(Long loanBillId, Date modifyTime) {
        // Accrual bills, like interest bills, link through the header sourcebillid.
        return QueryServiceHelper.queryOne("cfm_preinterestbill", "id, billno",
                new QFilter[]{new QFilter("sourcebillid", QCP.equals, loanBillId)
                        .and("createtime", QCP.large_equals, modifyTime)});
    }

    /**
     *  查询变更后的利率调整单
     */
    public static DynamicObject queryAfterChgAdjust(Long loanBillId, Date modifyTime) {
        // An entry row must both name the loan bill and have lisadjust true; a rate adjustment
        // bill that lists the loan bill without adjusting it does not block.
        return QueryServiceHelper.queryOne("cfm_rateadjustbill", "id, billno",
                new QFilter[]{new QFilter("entry.ldrawbill", QCP.equals, loanBillId)
                        .and("entry.lisadjust", QCP.equals, true)
                        .and("createtime", QCP.large_equals, modifyTime)});
    }

    /**
     *  查询变更后的提款展期单
     */
    public static DynamicObject queryAfterChgExtend(Long loanBillId, Date modifyTime) {
        // Only extension rows marked isrenewal for this loan bill count; a row listing the loan
        // bill with isrenewal false is ignored.
        return QueryServiceHelper.queryOne("cfm_contractextendbill", "id, billno",
                new QFilter[]{new QFilter("loanbilllist.drawbillid", QCP.equals, loanBillId)
                        .and("loanbilllist.isrenewal", QCP.equals, true)
                        .and("createtime", QCP.large_equals, modifyTime)});
    }

}
