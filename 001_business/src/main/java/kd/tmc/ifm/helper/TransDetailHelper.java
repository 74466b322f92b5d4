package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.TransTypeEnum;

/**
 * Transaction details (ifm_transdetail) and their match with the member unit's cash-management bill (cas_paybill on
 * the pay side, cas_recbill on the receipt side) that carries the same bankcheckflag. A match marks both: the detail
 * gets matchflag SMARTMATCH, matchbilltype, matchbillid and matchbillno; the cash bill gets matchflag SMARTMATCH and
 * matchdetailid.
 */
public class TransDetailHelper {

    private static final String TRANS_DETAIL = "ifm_transdetail";
    private static final String CAS_PAYBILL = "cas_paybill";
    private static final String CAS_RECBILL = "cas_recbill";

    /**
     * Ids of the pay-side (debitamount > 0) or receipt-side (creditamount > 0) details.
     */
    public static List<Long> getTransDetails(DynamicObject[] transDetails, boolean isPay) {
        List<Long> detailIds = new ArrayList<>();
        if (transDetails == null) {
            return detailIds;
        }
        for (DynamicObject detail : transDetails) {
            String amountProp = isPay ? "debitamount" : "creditamount";
            if (detail.getBigDecimal(amountProp).signum() > 0) {
                detailIds.add(detail.getLong("id"));
            }
        }
        return detailIds;
    }

    /**
     * Transaction types whose member-unit side is booked by a cash-management bill of its own: a loan release
     * (cas_recbill of the borrower) and an inner deduction (cas_paybill of the paying unit).
     */
    public static boolean isNeedMatchCasBill(String transType) {
        return TransTypeEnum.isRelease(transType) || TransTypeEnum.INNER_DEDUCTION.getValue().equals(transType);
    }

    /**
     * Matches each listed detail with the unmatched cas_paybill (isPay) or cas_recbill of the same check flag.
     */
    public static void matchBillByBankCheckFlag(List<Long> detailIds, boolean isPay) {
        if (EmptyUtil.isEmpty(detailIds)) {
            return;
        }
        DynamicObject[] details = BusinessDataServiceHelper.load(TRANS_DETAIL,
                "id,bankcheckflag,matchflag,debitamount,creditamount", new QFilter("id", "in", detailIds).toArray());
        for (DynamicObject detail : details) {
            match(detail, isPay ? CAS_PAYBILL : CAS_RECBILL);
        }
    }

    /**
     * Matches the unmatched pay-side details carrying these check flags with the cas_paybill of the same flag.
     */
    public static void matchPayBillByBankCheckFlag(Collection<String> bankCheckFlags) {
        matchByFlags(bankCheckFlags, "debitamount", CAS_PAYBILL);
    }

    /**
     * Matches the unmatched receipt-side details carrying these check flags with the cas_recbill of the same flag.
     */
    public static void matchRecBillByBankCheckFlag(Collection<String> bankCheckFlags) {
        matchByFlags(bankCheckFlags, "creditamount", CAS_RECBILL);
    }

    private static void matchByFlags(Collection<String> bankCheckFlags, String amountProp, String casEntity) {
        if (EmptyUtil.isEmpty(bankCheckFlags)) {
            return;
        }
        DynamicObject[] details = BusinessDataServiceHelper.load(TRANS_DETAIL, "id,bankcheckflag,matchflag",
                new QFilter("bankcheckflag", "in", bankCheckFlags).and(amountProp, ">", 0).toArray(), "id");
        for (DynamicObject detail : details) {
            match(detail, casEntity);
        }
    }

    /**
     * One detail against the first unmatched cash bill with its check flag. A detail without a flag, or already
     * matched, is left alone.
     */
    private static void match(DynamicObject detail, String casEntity) {
        String bankCheckFlag = detail.getString("bankcheckflag");
        String matched = MatchStatusEnum.SMARTMATCH.getValue();
        if (EmptyUtil.isEmpty(bankCheckFlag) || matched.equals(detail.getString("matchflag"))) {
            return;
        }
        DynamicObject casBill = BusinessDataServiceHelper.loadSingle(casEntity, "id,billno,matchflag,matchdetailid",
                new QFilter("bankcheckflag", "=", bankCheckFlag).and("matchflag", "!=", matched).toArray());
        if (casBill == null) {
            return;
        }
        casBill.set("matchflag", matched);
        casBill.set("matchdetailid", detail.getLong("id"));
        detail.set("matchflag", matched);
        detail.set("matchbilltype", casEntity);
        detail.set("matchbillid", casBill.getLong("id"));
        detail.set("matchbillno", casBill.getString("billno"));
        SaveServiceHelper.save(new DynamicObject[]{casBill, detail});
    }
}
