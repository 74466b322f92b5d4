// Replacement for the treasury base library: an organisation's cashier initialisation.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Cashier initialisation records are {@code cas_cashierinit}: {@code org} (the organisation), {@code isfinishinit}
 * (true once initialisation is finished), {@code standardcurrency} (base currency), {@code exratetable} (rate table).
 */
public class SystemStatusCtrolHelper {

    public static final String ENTITY = "cas_cashierinit";

    /** The organisation's finished cashier initialisation record, or null when there is none. */
    public static DynamicObject getSystemStatusCtrol(long orgId) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "org,isfinishinit,standardcurrency,exratetable",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("isfinishinit", "=", true)});
    }
}
