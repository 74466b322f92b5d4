// Replacement for the treasury base library: the list of bills registered for voucher generation.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Registrations are stored records of {@code fbp_voucherwhitelist}: {@code billtype} (entity), {@code billid},
 * {@code operation} (the operation that is to make the voucher) and {@code org} (organisation id).
 */
public class VoucherHelper {

    public static final String ENTITY = "fbp_voucherwhitelist";

    /**
     * {@code add} registers each bill once (the organisation from {@code billOrgs}); otherwise the bills'
     * registrations for that entity and operation are removed.
     */
    public static void voucherWhiteListOpe(String entityName, String operation, List<Long> billIds,
            Map<Long, Long> billOrgs, boolean add) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        QFilter[] filters = new QFilter[]{new QFilter("billtype", "=", entityName),
                new QFilter("operation", "=", operation), new QFilter("billid", "in", billIds)};
        if (!add) {
            DeleteServiceHelper.delete(ENTITY, filters);
            return;
        }
        List<Long> registered = new ArrayList<>();
        for (DynamicObject r : BusinessDataServiceHelper.load(ENTITY, "billid", filters)) {
            registered.add(r.getLong("billid"));
        }
        List<DynamicObject> added = new ArrayList<>();
        for (Long billId : billIds) {
            if (billId == null || registered.contains(billId)) {
                continue;
            }
            registered.add(billId);
            DynamicObject r = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            r.set("billtype", entityName);
            r.set("billid", billId);
            r.set("operation", operation);
            r.set("org", billOrgs == null ? null : billOrgs.get(billId));
            added.add(r);
        }
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
    }
}
