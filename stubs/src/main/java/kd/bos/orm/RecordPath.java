// Stand-in for the host platform: reads a property path ("a.b.c") on a stored record, through references and entry rows.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public final class RecordPath {

    private RecordPath() {
    }

    /** Every value the path reaches; entry and multi-basedata rows fan out, a broken path gives one null. */
    public static List<Object> values(DynamicObject record, String path) {
        List<Object> current = Collections.singletonList(record);
        for (String seg : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                Object v = o instanceof DynamicObject ? step((DynamicObject) o, seg) : null;
                if (v instanceof DynamicObjectCollection) {
                    if (((DynamicObjectCollection) v).isEmpty()) {
                        next.add(null);
                    }
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        List<Object> out = new ArrayList<>(current.size());
        for (Object v : current) {
            out.add(comparable(v));
        }
        return out;
    }

    private static Object step(DynamicObject o, String seg) {
        if ("id".equals(seg) && !o.getValues().containsKey("id") && o.getValues().containsKey("fbasedataid")) {
            return o.getValues().get("fbasedataid");
        }
        Object v = o.getValues().containsKey(seg) ? o.getValues().get(seg) : o.get(seg);
        if (v instanceof DynamicObject && !(((DynamicObject) v).getDataEntityType().getName().contains("."))) {
            DynamicObject ref = (DynamicObject) v;
            DynamicObject current = DataStore.stored(ref.getDataEntityType().getName(), ref.getValues().get("id"));
            return current != null ? current : ref;
        }
        if (v != null && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
            String ref = o.getDataEntityType().getRefEntity(seg);
            if (ref != null) {
                DynamicObject current = DataStore.stored(ref, v);
                return current != null ? current : v;
            }
        }
        return v;
    }

    /** A value as compared and as returned in flat query rows: references give their id, texts their string. */
    public static Object comparable(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Object base = d.getValues().get("fbasedataid");
            if (base != null && !d.getValues().containsKey("fbasedataid_id")) {
                return comparable(base);
            }
            return d.getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }

    public static int compare(Object a, Object b) {
        a = comparable(a);
        b = comparable(b);
        if (a == null) {
            a = defaultFor(b);
        }
        if (b == null) {
            b = defaultFor(a);
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object defaultFor(Object other) {
        if (other instanceof Number) {
            return BigDecimal.ZERO;
        }
        if (other instanceof String) {
            return "";
        }
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            String s = v.toString().trim();
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    /** The values of an "in" operand: a collection, an array or one value. */
    public static List<Object> operands(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                out.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        return out;
    }
}
