package kd.tmc.ifm.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Common checks on the bills of this module.
 */
public class IfmBillCommonHelper {

    /**
     * Whether the given application (e.g. TmcAppEnum.CFM) is set as related to this module: a system
     * parameter record ifm_relateappset with relateapp = the application and enable = true.
     */
    public static boolean isRelateAppSet(String appValue) {
        QFilter filter = new QFilter("relateapp", "=", appValue).and("enable", "=", true);
        return QueryServiceHelper.exists("ifm_relateappset", filter.toArray());
    }
}
