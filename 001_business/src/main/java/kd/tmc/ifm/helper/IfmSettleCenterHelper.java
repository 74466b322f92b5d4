package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.SettleCenterHelper;

/**
 * Settlement centres (bd_finorginfo of finance-org type "1") of this module.
 */
public class IfmSettleCenterHelper {

    private static final String SETTLE_CENTER_TYPE = "1";

    /**
     * The settlement centre whose organisation is the given one, or null when the org has none.
     */
    public static DynamicObject getSettleFinByOrg(long orgId) {
        QFilter filter = new QFilter("org", "=", orgId).and("finorgtype.type", "=", SETTLE_CENTER_TYPE);
        return BusinessDataServiceHelper.loadSingle("bd_finorginfo", "id,number,name,org", filter.toArray());
    }

    /**
     * Ids of the settlement centres the user is authorised for on the entity that are registered in this
     * module, i.e. have a settlement-centre setting (ifm_settcentersetting). Empty when none. The base
     * library authorises the user of the current request, which is the user the callers pass.
     */
    public static List<Long> getAuthorizedRegisteredSettleCenterIds(long userId, String appId, String entity,
            String permItem) {
        List<Long> authIds = new ArrayList<>();
        for (DynamicObject settleCenter : SettleCenterHelper.getAuthorizedSettleCenters(appId, entity, permItem)) {
            authIds.add(settleCenter.getLong("id"));
        }
        Set<Long> registered = new HashSet<>();
        for (DynamicObject setting : QueryServiceHelper.query("ifm_settcentersetting", "settlecenter",
                new QFilter("settlecenter", "in", authIds).toArray())) {
            registered.add(setting.getLong("settlecenter"));
        }
        authIds.removeIf(id -> !registered.contains(id));
        return authIds;
    }
}
