// Stand-in for the host platform: transactions; a new transaction's committed changes survive the undo of the operation around it.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public final class TX {

    /** Records committed by new transactions: {table, id, record or null when deleted}. */
    private static final List<Object[]> COMMITTED = new ArrayList<>();

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle(DataStore.snapshot());
    }

    @SuppressWarnings("unchecked")
    static synchronized void commit(Object before, Object after) {
        Map<String, Map<Object, DynamicObject>> was = (Map<String, Map<Object, DynamicObject>>) before;
        Map<String, Map<Object, DynamicObject>> now = (Map<String, Map<Object, DynamicObject>>) after;
        for (Map.Entry<String, Map<Object, DynamicObject>> t : now.entrySet()) {
            Map<Object, DynamicObject> old = was.getOrDefault(t.getKey(), Map.of());
            for (Map.Entry<Object, DynamicObject> r : t.getValue().entrySet()) {
                if (!same(old.get(r.getKey()), r.getValue(), true)) {
                    COMMITTED.add(new Object[] {t.getKey(), r.getKey(), r.getValue()});
                }
            }
        }
        for (Map.Entry<String, Map<Object, DynamicObject>> t : was.entrySet()) {
            Map<Object, DynamicObject> rows = now.getOrDefault(t.getKey(), Map.of());
            for (Object id : t.getValue().keySet()) {
                if (!rows.containsKey(id)) {
                    COMMITTED.add(new Object[] {t.getKey(), id, null});
                }
            }
        }
    }

    /** Records compare field by field, entry rows deeply, referenced records by entity and id. */
    private static boolean same(Object a, Object b, boolean deep) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            DynamicObject x = (DynamicObject) a;
            DynamicObject y = (DynamicObject) b;
            if (!x.getDataEntityType().getName().equals(y.getDataEntityType().getName())) {
                return false;
            }
            if (!deep) {
                return Objects.equals(x.getPkValue(), y.getPkValue());
            }
            if (!x.getValues().keySet().equals(y.getValues().keySet())) {
                return false;
            }
            for (Map.Entry<String, Object> e : x.getValues().entrySet()) {
                Object v = e.getValue();
                if (!same(v, y.getValues().get(e.getKey()), v instanceof List)) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!same(x.get(i), y.get(i), true)) {
                    return false;
                }
            }
            return true;
        }
        return Objects.equals(a, b);
    }

    /** For the host's operations: how many committed changes are known, to reapply later ones after an undo. */
    public static synchronized int committedCount() {
        return COMMITTED.size();
    }

    /** For the host's operations: puts back the changes committed since {@code from} (after the store was restored). */
    public static synchronized void reapplyCommitted(int from) {
        for (Object[] c : new ArrayList<>(COMMITTED.subList(from, COMMITTED.size()))) {
            if (c[2] == null) {
                DataStore.delete((String) c[0], c[1]);
            } else {
                DataStore.delete((String) c[0], c[1]);
                DataStore.save(DataStore.copy((DynamicObject) c[2]));
            }
        }
    }

    /** For the host's operations: forgets the committed changes once no operation can undo them any more. */
    public static synchronized void clearCommitted() {
        COMMITTED.clear();
    }
}
