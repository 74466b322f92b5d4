package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.enums.PreIntWayEnum;
import kd.tmc.ifm.enums.WriteOffStatusEnum;

/**
 * 活期预提计息：批量预提单下推/审核/删除利息单，差额补提法的自动红字冲销，计息对象已预提日期的反写。
 */
public class SettleIntWriteOffHelper {

    private static final String CURRENT_INT_BILL = "ifm_currentintbill";

    private static final String INT_OBJECT = "ifm_intobject";

    /**
     * Makes one submitted pre-interest bill per row of the batch and writes the bill's id and number
     * back to the row. The first bill that fails stops the push and fails the batch operation.
     */
    public static void doPush(DynamicObject batchBill) {
        String batchNo = batchBill.getString("billno");
        DynamicObjectCollection entry = batchBill.getDynamicObjectCollection("entry");
        List<Object> intBillIds = new ArrayList<>(entry.size());
        for (DynamicObject row : entry) {
            DynamicObject preIntBill = BatchIntHelper.pushIntBill(row, batchNo,
                    CurrentBizTypeEnum.PREINT.getValue(), CURRENT_INT_BILL);
            try {
                intBillIds.add(TmcOperateServiceHelper.execOperate("submit", CURRENT_INT_BILL,
                        new DynamicObject[]{preIntBill}, OperateOption.create()).getSuccessPkIds().get(0));
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("利息单生成失败：%s",
                        "SettleIntWriteOffHelper_0", "tmc-ifm-business"), e.getMessage()));
            }
        }
        BatchIntHelper.writeBackIntDetail(entry, intBillIds, CURRENT_INT_BILL);
    }

    /**
     * Audits the interest bill of each row. A failed audit is recorded on its row and the other rows
     * go on, as for the bank batch.
     */
    public static void auditIntBill(DynamicObject batchBill) {
        for (DynamicObject row : batchBill.getDynamicObjectCollection("entry")) {
            long intBillId = row.getLong("intbillid");
            if (intBillId == 0L) {
                continue;
            }
            try {
                TmcOperateServiceHelper.execOperate("audit", CURRENT_INT_BILL,
                        new Object[]{intBillId}, OperateOption.create());
            } catch (Exception e) {
                String message = String.valueOf(e.getMessage());
                row.set("status", "fail");
                row.set("intcomment", String.format(ResManager.loadKDString("利息单审核失败：%s",
                        "SettleIntWriteOffHelper_1", "tmc-ifm-business"),
                        message.length() > 50 ? message.substring(0, 40) : message));
            }
        }
    }

    /**
     * Unaudits (audited) or unsubmits (submitted) the interest bills of the rows, deletes them all,
     * then unlinks every row.
     */
    public static void batchDeleteIntBill(DynamicObject batchBill) {
        DynamicObjectCollection entry = batchBill.getDynamicObjectCollection("entry");
        List<Object> intBillIds = new ArrayList<>(entry.size());
        for (DynamicObject row : entry) {
            intBillIds.add(row.getLong("intbillid"));
        }
        DynamicObject[] intBills = TmcDataServiceHelper.load(CURRENT_INT_BILL, "id,billstatus",
                new QFilter[]{new QFilter("id", "in", intBillIds)});
        if (EmptyUtil.isNoEmpty(intBills)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("operatebybatch", "true");
            Object[] auditIds = pkOfStatus(intBills, BillStatusEnum.AUDIT.getValue());
            if (EmptyUtil.isNoEmpty(auditIds)) {
                TmcOperateServiceHelper.execOperate("unaudit", CURRENT_INT_BILL, auditIds, option);
            }
            Object[] submitIds = pkOfStatus(intBills, BillStatusEnum.SUBMIT.getValue());
            if (EmptyUtil.isNoEmpty(submitIds)) {
                TmcOperateServiceHelper.execOperate("unsubmit", CURRENT_INT_BILL, submitIds, option);
            }
            TmcOperateServiceHelper.execOperate("delete", CURRENT_INT_BILL,
                    Arrays.stream(intBills).map(DataEntityBase::getPkValue).toArray(), option);
        }
        for (DynamicObject row : entry) {
            row.set("intbillid", 0L);
            row.set("intdetailnum", "");
            row.set("status", "");
        }
    }

    private static Object[] pkOfStatus(DynamicObject[] bills, String billStatus) {
        return Arrays.stream(bills).filter(v -> StringUtils.equals(v.getString("billstatus"), billStatus))
                .map(DataEntityBase::getPkValue).toArray();
    }

    /**
     * Under the difference top-up way (CEBTF) a new pre-interest bill replaces the earlier ones: the
     * audited, not written-off pre-interest bills of the same interest object are red-written-off.
     * The reverse bills and the originals carry the new bill's id as batchnoid, which is how
     * {@link #autoUnRedWriteOff} finds them again.
     */
    public static void autoRedWriteOff(DynamicObject preIntBill) {
        if (!StringUtils.equals(PreIntWayEnum.CEBTF.getValue(),
                getPreIntWay(preIntBill.getDynamicObject("settlecenter")))) {
            return;
        }
        QFilter filter = new QFilter("intobject", "=", preIntBill.getLong("intobject"))
                .and("biztype", "=", CurrentBizTypeEnum.PREINT.getValue())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("writeoffstatus", "=", WriteOffStatusEnum.NO_WRITEOFF.getValue())
                .and("id", "!=", preIntBill.getPkValue());
        List<Object> earlierIds = QueryServiceHelper.queryPrimaryKeys(CURRENT_INT_BILL, filter.toArray(), null, -1);
        if (earlierIds.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("redwriteoffbatch", String.valueOf(preIntBill.getPkValue()));
        TmcOperateServiceHelper.execOperate("redwriteoff", CURRENT_INT_BILL, earlierIds.toArray(), option);
    }

    /**
     * Undoes {@link #autoRedWriteOff} of the bill: its reverse bills are un-red-written-off, which
     * restores their originals and deletes them.
     */
    public static void autoUnRedWriteOff(DynamicObject preIntBill) {
        QFilter filter = new QFilter("intobject", "=", preIntBill.getLong("intobject"))
                .and("biztype", "=", CurrentBizTypeEnum.REVERSEPREINT.getValue())
                .and("batchnoid", "=", preIntBill.getPkValue());
        List<Object> reverseIds = QueryServiceHelper.queryPrimaryKeys(CURRENT_INT_BILL, filter.toArray(), null, -1);
        if (!reverseIds.isEmpty()) {
            TmcOperateServiceHelper.execOperate("unredwriteoff", CURRENT_INT_BILL, reverseIds.toArray(),
                    OperateOption.create());
        }
    }

    /**
     * Moves the interest object's lastpreintdate with the bill: an effective pre-interest bill (audited, not
     * red-written-off) moves it forward to its end date, any other moves it back to at most the day before its
     * begin date. The bill counts with its in-memory status, since callers change it before it is saved, so each
     * bill of one call moves the date in turn.
     */
    public static void writeBackIntObjectPreIntDay(DynamicObject preIntBill) {
        DynamicObject intObject = BusinessDataServiceHelper.loadSingle(preIntBill.getLong("intobject"), INT_OBJECT);
        if (intObject == null) {
            return;
        }
        // Callers may pass a partly loaded bill: what it lacks is read from the stored record.
        DynamicObject stored = QueryServiceHelper.queryOne(CURRENT_INT_BILL, "biztype,billstatus,begindate,enddate",
                new QFilter("id", "=", preIntBill.getPkValue()).toArray());
        Date lastPreIntDate = intObject.getDate("lastpreintdate");
        boolean effective = CurrentBizTypeEnum.isPreInt((String) valueOf(preIntBill, stored, "biztype"))
                && StringUtils.equals((String) valueOf(preIntBill, stored, "billstatus"), BillStatusEnum.AUDIT.getValue())
                && !StringUtils.equals(preIntBill.getString("writeoffstatus"), WriteOffStatusEnum.RED_WRITEOFF.getValue());
        if (effective) {
            Date endDate = (Date) valueOf(preIntBill, stored, "enddate");
            if (endDate != null && (lastPreIntDate == null || endDate.after(lastPreIntDate))) {
                lastPreIntDate = endDate;
            }
        } else {
            Date dayBefore = DateUtils.getLastDay((Date) valueOf(preIntBill, stored, "begindate"), 1);
            if (dayBefore != null && lastPreIntDate != null && lastPreIntDate.after(dayBefore)) {
                lastPreIntDate = dayBefore;
            }
        }
        intObject.set("lastpreintdate", lastPreIntDate);
        SaveServiceHelper.save(new DynamicObject[]{intObject});
    }

    private static Object valueOf(DynamicObject bill, DynamicObject stored, String field) {
        Object value = bill.get(field);
        return EmptyUtil.isNoEmpty(value) || stored == null ? value : stored.get(field);
    }

    /**
     * The latest audited bill of this business type on the bill's interest object (by end date,
     * then creation time), or null when there is none.
     */
    public static DynamicObject getLastIntBill(DynamicObject bill, String bizType) {
        QFilter filter = new QFilter("intobject", "=", bill.getLong("intobject"))
                .and("biztype", "=", bizType)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection bills = QueryServiceHelper.query(CURRENT_INT_BILL, "id,enddate",
                filter.toArray(), "enddate desc, createtime desc, id desc", 1);
        return bills.isEmpty() ? null : bills.get(0);
    }

    /**
     * The pre-interest way set in the settlement centre's parameters (ifm_settcentersetting), or
     * null when the centre is missing or has none.
     */
    public static String getPreIntWay(DynamicObject settleCenter) {
        if (settleCenter == null) {
            return null;
        }
        DynamicObject setting = QueryServiceHelper.queryOne("ifm_settcentersetting", "preintway",
                new QFilter("settlecenter", "=", settleCenter.getPkValue()).toArray());
        return setting == null ? null : setting.getString("preintway");
    }
}
