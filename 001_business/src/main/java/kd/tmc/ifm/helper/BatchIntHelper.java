package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.ifm.enums.WriteOffStatusEnum;

/**
 * 批量利息结算清单：按明细行生成利息单，回写明细行与计息对象。
 */
public class BatchIntHelper {

    /** Row status once the row's interest bill is made; failures are "fail", unlinked rows "". */
    private static final String STATUS_SUCCESS = "success";

    /** Fields an interest bill takes over from the batch row under the same name. */
    private static final String[] ROW_FIELDS = {"intobject", "inneracct", "currency", "company", "org",
            "settlecenter", "enddate", "intdays", "rate", "principle", "interestamt", "actualinstamt", "inttype",
            "intdetail_tag", "intsource", "sourceentryid", "bizdate"};

    /**
     * A new, unsaved interest bill of the target entity for one batch row: the row's values, its
     * startdate as begindate and its enddate as interestday, not written off, in saved status.
     */
    public static DynamicObject pushIntBill(DynamicObject row, String batchNo, String bizType, String targetEntity) {
        DynamicObject intBill = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        for (String field : ROW_FIELDS) {
            intBill.set(field, row.get(field));
        }
        intBill.set("begindate", row.getDate("startdate"));
        intBill.set("interestday", row.getDate("enddate"));
        intBill.set("batchno", batchNo);
        intBill.set("biztype", bizType);
        intBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        intBill.set("writeoffstatus", WriteOffStatusEnum.NO_WRITEOFF.getValue());
        intBill.set("writeoffamt", BigDecimal.ZERO);
        intBill.set("nowriteoffamt", row.getBigDecimal("actualinstamt"));
        intBill.set("createtime", new Date());
        intBill.set("billno", CodeRuleServiceHelper.readNumber(targetEntity, intBill, intBill.getString("org")));
        return intBill;
    }

    /**
     * Links row i to the bank interest bill intBillIds[i]: its id, its number and the success status.
     */
    public static void writeBackIntDetail(DynamicObjectCollection entry, List<?> intBillIds) {
        writeBackIntDetail(entry, intBillIds, "ifm_currentintbill_bank");
    }

    static void writeBackIntDetail(DynamicObjectCollection entry, List<?> intBillIds, String intBillEntity) {
        Map<Object, String> billNos = QueryServiceHelper.query(intBillEntity, "id,billno",
                new QFilter[]{new QFilter("id", "in", intBillIds)}).stream()
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("billno"), (v1, v2) -> v1));
        for (int i = 0; i < entry.size() && i < intBillIds.size(); i++) {
            DynamicObject row = entry.get(i);
            long intBillId = Long.parseLong(String.valueOf(intBillIds.get(i)));
            row.set("intbillid", intBillId);
            row.set("intdetailnum", billNos.get(intBillId));
            row.set("status", STATUS_SUCCESS);
        }
    }

    /**
     * Moves each bill's interest object forward to the bill's interestday (forward), or back to the
     * day before its begindate; pre selects the pre-interest date (lastpreintdate) instead of the
     * settlement date (lastintdate).
     */
    public static void writeBackIntObject(DynamicObject[] bills, boolean forward, boolean pre) {
        String dateField = pre ? "lastpreintdate" : "lastintdate";
        for (DynamicObject bill : bills) {
            // The bills' interest objects are bank-account ones unless the reference says otherwise.
            DynamicObject intObjectRef = bill.getDynamicObject("intobject");
            String intObjectEntity = intObjectRef == null ? "ifm_bankacctintobject"
                    : intObjectRef.getDataEntityType().getName();
            DynamicObject intObject = BusinessDataServiceHelper.loadSingle(bill.getLong("intobject"), intObjectEntity);
            if (intObject == null) {
                continue;
            }
            intObject.set(dateField, forward ? bill.getDate("interestday")
                    : DateUtils.getLastDay(bill.getDate("begindate"), 1));
            SaveServiceHelper.save(new DynamicObject[]{intObject});
        }
    }
}
