// Replacement for the treasury base library: the organisations a user may work for.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    /**
     * The organisations of the stored settlement centres ({@code bd_finorginfo} with {@code finorgtype.type} "1"),
     * each once: every one of them counts as authorised.
     */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityId, String permItem) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_finorginfo", "org",
                new QFilter("finorgtype.type", "=", "1").toArray())) {
            long orgId = row.getLong("org");
            if (orgId != 0L && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
