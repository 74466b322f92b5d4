package kd.tmc.ifm.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Batch checks before the payment of transfer bills is cancelled or revoked.
 */
public class TransValidatorHelper {

    /**
     * Ids of the bills that already have a general-ledger voucher (a relation bill → gl_voucher).
     */
    public static Set<Long> hasVoucherList(String entityName, List<Long> billIds) {
        Set<Long> voucherBillIds = new HashSet<>();
        for (Long billId : billIds) {
            if (TmcBotpHelper.getTargetBillIds(entityName, billId, "gl_voucher").length > 0) {
                voucherBillIds.add(billId);
            }
        }
        return voucherBillIds;
    }

    /**
     * Ids of the bills with a transaction detail that is recorded as received (receredtype accounted) or was
     * downloaded into a member's bank statement (isdownload). For the bills in bankmentIds (their bank statement is
     * withdrawn with them) only the recorded details count.
     */
    public static Set<Long> checkTransDetailRef(String entityName, List<Long> billIds, Set<Long> bankmentIds) {
        Set<Long> refBillIds = new HashSet<>();
        if (EmptyUtil.isEmpty(billIds)) {
            return refBillIds;
        }
        for (DynamicObject detail : QueryServiceHelper.query("ifm_transdetail", "sourcebillid,receredtype,isdownload",
                new QFilter("sourcebilltype", "=", entityName).and("sourcebillid", "in", billIds).toArray())) {
            long billId = detail.getLong("sourcebillid");
            boolean isDownloaded = detail.getBoolean("isdownload") && (bankmentIds == null || !bankmentIds.contains(billId));
            if (isDownloaded || ReceredtypeEnum.isAccounted(detail.getString("receredtype"))) {
                refBillIds.add(billId);
            }
        }
        return refBillIds;
    }

    /**
     * Ids of the bills whose trade date (paydate, else bizdate) is a day before the acceptance date (acceptdate) of
     * their settlement centre (ifm_settcentersetting whose settlecenter is the bill's scorg or has it as org).
     */
    public static Set<Long> checkSetterCenterAcceptdate(String entityName, List<Long> billIds) {
        Set<Long> errorBillIds = new HashSet<>();
        if (EmptyUtil.isEmpty(billIds)) {
            return errorBillIds;
        }
        Map<Long, Date> acceptDates = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityName, "id,scorg,paydate,bizdate",
                new QFilter("id", "in", billIds).toArray())) {
            long orgId = bill.getLong("scorg");
            Date tradeDate = bill.getDate("paydate") != null ? bill.getDate("paydate") : bill.getDate("bizdate");
            if (orgId == 0L || tradeDate == null) {
                continue;
            }
            Date acceptDate = acceptDates.computeIfAbsent(orgId, TransValidatorHelper::getAcceptDate);
            if (acceptDate != null && DateUtils.getDataFormat(tradeDate, true).before(DateUtils.getDataFormat(acceptDate, true))) {
                errorBillIds.add(bill.getLong("id"));
            }
        }
        return errorBillIds;
    }

    private static Date getAcceptDate(Long orgId) {
        DynamicObject setting = QueryServiceHelper.queryOne("ifm_settcentersetting", "acceptdate",
                new QFilter("settlecenter.org", "=", orgId).or("settlecenter", "=", orgId).toArray());
        return setting == null ? null : setting.getDate("acceptdate");
    }
}
