// Replacement for the treasury base library: emptiness tests over any value.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    /**
     * Empty: null, blank text, an array, collection or map without elements, and a number equal to zero.
     * Anything else (a data entity, a date, a boolean) is not empty.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
        }
        return false;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    /** True when there are no values or one of them is empty. */
    public static boolean isAnyoneEmpty(Object... values) {
        if (values == null || values.length == 0) {
            return true;
        }
        for (Object v : values) {
            if (isEmpty(v)) {
                return true;
            }
        }
        return false;
    }
}
