/*
 * Confirms payments of deduction bills (ifm_deduction): the confirmed rows are grouped by bill,
 * then each bill is loaded once, its rows are marked paid, and realamount is recomputed from all
 * paid rows and saved.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.ifm.bean.DeductionPayBean;
import kd.tmc.ifm.enums.PayStatusEnum;

/**
 * Payment results of deduction bills (ifm_deduction).
 */
public class DeductionPayHelper {

    /**
     * Marks each given entryentity row paid (paystatus) and sets the bill's realamount to the sum of the payamount of
     * its paid rows.
     */
    public static void payConfirm(List<DeductionPayBean> deductionPayBeans) {
        // A bill's rows are collected in one set, so a repeated row id counts once and each bill
        // is saved once.
        Map<Long, Set<Long>> paidRowsByBill = new LinkedHashMap<>();
        for (DeductionPayBean bean : deductionPayBeans) {
            paidRowsByBill.computeIfAbsent(bean.getBillId(), k -> new HashSet<>()).add(bean.getEntryRowId());
        }
        for (Map.Entry<Long, Set<Long>> entry : paidRowsByBill.entrySet()) {
            DynamicObject deduction = BusinessDataServiceHelper.loadSingle(entry.getKey(), "ifm_deduction");
            // A bill id that no longer loads is skipped.
            if (deduction == null) {
                continue;
            }
            BigDecimal realAmount = BigDecimal.ZERO;
            for (DynamicObject row : deduction.getDynamicObjectCollection("entryentity")) {
                if (entry.getValue().contains(row.getLong("id"))) {
                    row.set("paystatus", PayStatusEnum.PAID.getValue());
                }
                // Tested after the marking, so rows paid earlier count too: 100 already paid plus
                // 50 confirmed now gives realamount 150.
                if (PayStatusEnum.PAID.getValue().equals(row.getString("paystatus"))) {
                    realAmount = realAmount.add(row.getBigDecimal("payamount"));
                }
            }
            // Replaced rather than added to, so confirming the same row again does not raise it.
            deduction.set("realamount", realAmount);
            SaveServiceHelper.save(new DynamicObject[]{deduction});
        }
    }
}
