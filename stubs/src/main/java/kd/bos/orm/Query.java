// Stand-in for the host platform: finds stored records by filters, sorts them, and flattens them into query rows.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    public static List<String> fields(String selectFields) {
        List<String> out = new ArrayList<>();
        if (selectFields != null) {
            for (String f : selectFields.split(",")) {
                if (!f.trim().isEmpty()) {
                    out.add(f.trim());
                }
            }
        }
        return out;
    }

    /** The stored records (not copies) of the entity that meet every filter, ordered and cut to top. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : DataStore.records(entity)) {
            if (QFilter.testAll(r, filters)) {
                out.add(r);
            }
        }
        sort(out, orderBy, (r, f) -> first(r, f));
        return top > 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    private static Object first(DynamicObject r, String path) {
        List<Object> vs = RecordPath.values(r, path);
        return vs.isEmpty() ? null : vs.get(0);
    }

    interface Getter<T> {
        Object get(T row, String field);
    }

    static <T> void sort(List<T> rows, String orderBy, Getter<T> getter) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> c = (a, b) -> RecordPath.compare(getter.get(a, field), getter.get(b, field));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    /**
     * Flat rows keyed by the selected names as written. A selected path through an entry (or multi-basedata)
     * collection gives one row per collection row that meets the filters.
     */
    public static List<Map<String, Object>> flat(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> fields = fields(selectFields);
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject r : find(entity, filters, orderBy, 0)) {
            String fan = fanOut(r, fields);
            if (fan == null) {
                out.add(row(r, fields));
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) r.getValues().get(fan);
            for (DynamicObject entryRow : rows) {
                DynamicObject view = DataStore.copy(r);
                DynamicObjectCollection one = new DynamicObjectCollection(rows.getDynamicObjectType(), view);
                one.add(entryRow);
                view.getValues().put(fan, one);
                if (QFilter.testAll(view, filters)) {
                    out.add(row(view, fields));
                }
            }
        }
        sort(out, orderBy, (row, f) -> row.containsKey(f) ? row.get(f) : lookup(row, f));
        return top > 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    private static Object lookup(Map<String, Object> row, String field) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static String fanOut(DynamicObject r, List<String> fields) {
        for (String f : fields) {
            String head = f.split("\\.")[0];
            if (r.getValues().get(head) instanceof DynamicObjectCollection) {
                return head;
            }
        }
        return null;
    }

    private static Map<String, Object> row(DynamicObject r, List<String> fields) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String f : fields) {
            String[] alias = f.split("(?i)\\s+as\\s+");
            row.put(alias.length > 1 ? alias[1].trim() : f, first(r, alias[0].trim()));
        }
        return row;
    }
}
