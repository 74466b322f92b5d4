// Replacement for the treasury base library: the guarantee contracts a bill uses, and their confirmation.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A bill's guarantee use is its {@code entry_gcontract} rows ({@code gcontract}, {@code gratio}, {@code gamount},
 * {@code gexchrate}, {@code gcomment}). Saved use is kept as records of {@code fbp_guaranteeuse}, one per row:
 * {@code billtype}, {@code billid}, {@code entryid} (the row id), the five row fields, and {@code confirmed}.
 */
public class GuaranteeUseHelper {

    public static final String ENTITY = "fbp_guaranteeuse";
    private static final String ENTRY = "entry_gcontract";
    private static final String[] FIELDS = {"gcontract", "gratio", "gamount", "gexchrate", "gcomment"};

    /**
     * Stores each bill's {@code entry_gcontract} rows on the stored bill and replaces the bill's use records
     * with one unconfirmed record per row. Bills not stored yet (no id) are left out. {@code ignored} is not used.
     */
    public static void saveGuaranteeUse(DynamicObject[] bills, String[] ignored) {
        for (DynamicObject bill : bills) {
            Object billId = bill.getValues().get("id");
            String billType = bill.getDataEntityType().getName();
            if (DataStore.isEmptyId(billId) || !QueryServiceHelper.exists(billType, billId)) {
                continue;
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
            DynamicObject part = new DynamicObject(bill.getDynamicObjectType());
            part.getValues().put("id", billId);
            part.getValues().put(ENTRY, rows);
            SaveServiceHelper.save(new DynamicObject[]{part});

            DeleteServiceHelper.delete(ENTITY, new QFilter("billid", "=", billId).toArray());
            DynamicObject[] uses = new DynamicObject[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                DynamicObject use = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                use.set("billtype", billType);
                use.set("billid", DataStore.toLong(billId));
                use.set("entryid", row.getLong("id"));
                for (String f : FIELDS) {
                    use.set(f, row.get(f));
                }
                use.set("confirmed", false);
                uses[i] = use;
            }
            SaveServiceHelper.save(uses);
        }
    }

    /** Marks the saved use of the bills as confirmed. */
    public static void confirmGuaranteeUse(List<Long> billIds) {
        setConfirmed(billIds, true);
    }

    /** Takes the confirmation back from the saved use of the bills. */
    public static void cancelGuaranteeUse(List<Long> billIds) {
        setConfirmed(billIds, false);
    }

    private static void setConfirmed(List<Long> billIds, boolean confirmed) {
        DynamicObject[] uses = BusinessDataServiceHelper.load(ENTITY, "confirmed",
                new QFilter("billid", "in", billIds).toArray());
        for (DynamicObject use : uses) {
            use.set("confirmed", confirmed);
        }
        SaveServiceHelper.save(uses);
    }

    /** When use is saved for the bill id, the bill's {@code entry_gcontract} rows become the saved ones. */
    public static void setGContractInfo(DynamicObject bill, long billId) {
        DynamicObject[] uses = BusinessDataServiceHelper.load(ENTITY, null,
                new QFilter("billid", "=", billId).toArray(), "entryid");
        if (uses.length == 0) {
            return;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
        rows.clear();
        for (DynamicObject use : uses) {
            DynamicObject row = rows.addNew();
            row.set("id", use.getLong("entryid"));
            for (String f : FIELDS) {
                row.set(f, use.get(f));
            }
        }
    }

    /** Appends a copy of each of the source's {@code entry_gcontract} rows (without its row id) to the target. */
    public static void copyGContractInfo(DynamicObject target, DynamicObject source) {
        DynamicObjectCollection rows = target.getDynamicObjectCollection(ENTRY);
        for (DynamicObject from : source.getDynamicObjectCollection(ENTRY)) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> e : DataStore.copy(from).getValues().entrySet()) {
                if (!"id".equals(e.getKey())) {
                    row.set(e.getKey(), e.getValue());
                }
            }
        }
    }
}
