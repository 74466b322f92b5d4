// Stand-in for the host platform: a query condition, evaluated on stored records; "and" binds tighter than "or".
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.RecordPath;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a record meets this filter and its nested ones. */
    public boolean test(DynamicObject record) {
        boolean group = matches(record);
        boolean any = false;
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            if ("or".equals(nest[0])) {
                any = any || group;
                group = f.test(record);
            } else {
                group = group && f.test(record);
            }
        }
        return any || group;
    }

    public static boolean testAll(DynamicObject record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matches(DynamicObject record) {
        if ("1".equals(property) && value != null) {
            return RecordPath.same(1, value);
        }
        for (Object v : RecordPath.values(record, property)) {
            if (matchesValue(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesValue(Object v) {
        switch (cp) {
            case "=":
            case "==":
                return RecordPath.same(v, value);
            case "!=":
            case "<>":
                return !RecordPath.same(v, value);
            case ">":
                return RecordPath.compare(v, value) > 0;
            case ">=":
                return RecordPath.compare(v, value) >= 0;
            case "<":
                return RecordPath.compare(v, value) < 0;
            case "<=":
                return RecordPath.compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                // The pattern is used as a Java regex once % becomes .* and _ becomes ., so other
                // regex characters in the value, such as a dot, keep their regex meaning, unlike
                // SQL LIKE on the platform, where they match only themselves.
                return v != null && v.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            case "is null":
                return v == null || "".equals(v.toString().trim());
            case "is not null":
                return v != null && !"".equals(v.toString().trim());
            default:
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object o : RecordPath.operands(value)) {
            if (RecordPath.same(v, o)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.append(')').toString();
    }
}
