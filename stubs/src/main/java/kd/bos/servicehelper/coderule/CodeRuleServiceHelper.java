// Stand-in for the host platform: bill numbers from a running number per entity.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> NUMBERS = new HashMap<>();

    /** The entity's next number, e.g. {@code ifm_loancontractbill-000001}; the bill and org do not change it. */
    public static synchronized String readNumber(String entityName, DynamicObject bill, String orgId) {
        int next = NUMBERS.merge(entityName, 1, Integer::sum);
        return String.format("%s-%06d", entityName, next);
    }
}
