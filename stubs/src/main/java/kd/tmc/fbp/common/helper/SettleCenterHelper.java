// Replacement for the treasury base library: the settlement centres a user may work for.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SettleCenterHelper {

    /** Every stored settlement centre ({@code bd_finorginfo} whose {@code finorgtype.type} is "1") counts as authorised. */
    public static Set<DynamicObject> getAuthorizedSettleCenters(String appId, String entityName, String permItem) {
        return new LinkedHashSet<>(Arrays.asList(BusinessDataServiceHelper.load("bd_finorginfo", "id",
                new QFilter("finorgtype.type", "=", "1").toArray())));
    }
}
