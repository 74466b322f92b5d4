package kd.tmc.ifm.mservice.transdetail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Inner-account transaction details (ifm_transdetail) of transfer handle bills (ifm_transhandlebill) and receipt
 * transaction bills (ifm_rectransbill). A pay-side detail carries debitamount (money leaving an inner account), a
 * receipt-side detail creditamount (money reaching one); the balance of an inner account is the sum of its details.
 */
public class TransDetailService {

    private static final String TRANS_DETAIL = "ifm_transdetail";
    private static final String REC_TRANS_BILL = "ifm_rectransbill";

    /**
     * Creates and saves the details of a paid bill. A transfer handle bill always gets a pay-side detail on its payer
     * account (payeracctbank) and a receipt-side detail when the payee account (payeeacctbank) stands for an inner
     * account. A receipt bill always gets a receipt-side detail on its account (accountbank) and a pay-side detail
     * when its payer account stands for an inner account.
     */
    public static DynamicObject[] createTransDetail(DynamicObject bill) {
        boolean isRecBill = REC_TRANS_BILL.equals(bill.getDataEntityType().getName());
        if (EmptyUtil.isEmpty(bill.getLong("id"))) {
            // A bill saved for the first time has no id yet; its details must point at the id it is stored with.
            bill.set("id", DB.genGlobalLongId());
        }
        BigDecimal amount = bill.getBigDecimal(isRecBill ? "actrecamt" : "actpayamt");
        DynamicObject payAcct = loadAccount(bill, "payeracctbank");
        DynamicObject recAcct = loadAccount(bill, isRecBill ? "accountbank" : "payeeacctbank");
        List<DynamicObject> details = new ArrayList<>(2);
        if (payAcct != null && (!isRecBill || isInnerAccount(payAcct))) {
            details.add(newDetail(bill, payAcct, recAcct, amount, true));
        }
        if (recAcct != null && (isRecBill || isInnerAccount(recAcct))) {
            details.add(newDetail(bill, recAcct, payAcct, amount, false));
        }
        DynamicObject[] detailArr = details.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(detailArr);
        return detailArr;
    }

    /**
     * Deletes the bill's details, which undoes their effect on the balances. A cash-management bill matched with one
     * of them is set back to unmatched.
     */
    public static void revertTransDetail(DynamicObject bill) {
        DynamicObject[] details = BusinessDataServiceHelper.load(TRANS_DETAIL, "id,matchbilltype,matchbillid",
                new QFilter("sourcebilltype", "=", bill.getDataEntityType().getName())
                        .and("sourcebillid", "=", bill.getLong("id")).toArray());
        List<Object> detailIds = new ArrayList<>(details.length);
        for (DynamicObject detail : details) {
            detailIds.add(detail.getPkValue());
            String matchBillType = detail.getString("matchbilltype");
            if (EmptyUtil.isEmpty(matchBillType)) {
                continue;
            }
            DynamicObject matchBill = BusinessDataServiceHelper.loadSingle(detail.getLong("matchbillid"), matchBillType);
            if (matchBill != null && matchBill.getLong("matchdetailid") == detail.getLong("id")) {
                matchBill.set("matchflag", MatchStatusEnum.UNSMARTMATCH.getValue());
                matchBill.set("matchdetailid", 0L);
                SaveServiceHelper.save(new DynamicObject[]{matchBill});
            }
        }
        if (!detailIds.isEmpty()) {
            DeleteServiceHelper.delete(TRANS_DETAIL, detailIds.toArray());
        }
    }

    /**
     * The details created from the given bills, each row with id, billno, sourcebillid and sourcebilltype.
     */
    public static DynamicObjectCollection getDetailColls(List<Long> billIds) {
        return QueryServiceHelper.query(TRANS_DETAIL, "id,billno,sourcebillid,sourcebilltype",
                new QFilter("sourcebillid", "in", billIds).toArray());
    }

    private static DynamicObject newDetail(DynamicObject bill, DynamicObject account, DynamicObject oppAccount,
                                           BigDecimal amount, boolean isPay) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(TRANS_DETAIL);
        DynamicObject innerAcct = reference("ifm_inneracct", account, "inneracct");
        DynamicObject bank = innerAcct != null ? reference("bd_finorginfo", innerAcct, "finorg")
                : reference("bd_finorginfo", account, "bank");
        detail.set("billno", CodeRuleServiceHelper.readNumber(TRANS_DETAIL, detail,
                bank == null ? null : String.valueOf(bank.getPkValue())));
        Date tradeDate = bill.getDate("paydate") != null ? bill.getDate("paydate") : bill.getDate("bizdate");
        detail.set("bizdate", tradeDate != null ? tradeDate : DateUtils.getCurrentDate());
        detail.set("sourcebilltype", bill.getDataEntityType().getName());
        detail.set("sourcebillid", bill.getLong("id"));
        detail.set("sourcebillno", bill.getString("billno"));
        detail.set("bankcheckflag", bill.getString("bankcheckflag"));
        detail.set("currency", reference("bd_currency", bill, "currency"));
        detail.set("inneracct", innerAcct);
        detail.set("accountbank", account);
        detail.set("bank", bank);
        detail.set("debitamount", isPay ? amount : BigDecimal.ZERO);
        detail.set("creditamount", isPay ? BigDecimal.ZERO : amount);
        if (oppAccount != null) {
            detail.set("oppunit", oppAccount.getString("name"));
            DynamicObject oppBank = reference("bd_finorginfo", oppAccount, "bank");
            detail.set("oppbank", oppBank == null ? null : oppBank.getString("name"));
        } else if (isPay) {
            detail.set("oppunit", bill.getString("payeename"));
            detail.set("oppbank", bill.getString("payeebankname"));
        } else {
            DynamicObject payer = reference("bos_org", bill, "itempayer");
            detail.set("oppunit", payer != null ? payer.getString("name") : bill.getString("payername"));
            detail.set("oppbank", bill.getString("payerbankname"));
        }
        String description = bill.getString("description");
        detail.set("description", EmptyUtil.isNoEmpty(description) ? description : bill.getString("usage"));
        detail.set("ismatchereceipt", Boolean.FALSE);
        detail.set("matchflag", MatchStatusEnum.UNSMARTMATCH.getValue());
        return detail;
    }

    /**
     * The bank account a bill field refers to: an object or an id (payeeacctbank may hold a plain id).
     */
    private static DynamicObject loadAccount(DynamicObject bill, String prop) {
        long accountId = bill.getLong(prop);
        if (accountId == 0L) {
            return null;
        }
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountbanks");
        return account != null ? account : reference("bd_accountbanks", bill, prop);
    }

    private static boolean isInnerAccount(DynamicObject account) {
        return account.getLong("inneracct") != 0L;
    }

    /** The record a field refers to: the object it holds, or the stored record of the id it holds. */
    private static DynamicObject reference(String entity, DynamicObject obj, String prop) {
        Object value = obj.get(prop);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        long id = obj.getLong(prop);
        return id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }
}
