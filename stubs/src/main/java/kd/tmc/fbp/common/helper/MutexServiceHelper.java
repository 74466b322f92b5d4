// Replacement for the treasury base library: an in-memory lock table; a held id is refused until released.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Locks are per entity (keys sharing a table are one) and id; locks taken inside an operation end with it. */
public final class MutexServiceHelper {

    private static final Map<String, Object[]> HELD = new HashMap<>();

    private MutexServiceHelper() {
    }

    /** For each id: true when the lock was granted, false when it is held. */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entityKey, String operationKey) {
        Map<String, Boolean> granted = new LinkedHashMap<>();
        Object token = new Object();
        List<String> taken = new ArrayList<>();
        synchronized (HELD) {
            for (String id : ids) {
                String key = key(entityKey, id);
                boolean free = !HELD.containsKey(key);
                if (free) {
                    HELD.put(key, new Object[] {operationKey, token});
                    taken.add(key);
                }
                granted.put(id, free);
            }
        }
        if (!taken.isEmpty()) {
            OperationServiceHelper.whenOperationEnds(() -> {
                synchronized (HELD) {
                    for (String key : taken) {
                        Object[] lock = HELD.get(key);
                        if (lock != null && lock[1] == token) {
                            HELD.remove(key);
                        }
                    }
                }
            });
        }
        return granted;
    }

    /** Releases the ids' locks taken for this operation key. */
    public static void batchRelease(List<String> ids, String entityKey, String operationKey) {
        synchronized (HELD) {
            for (String id : ids) {
                String key = key(entityKey, id);
                Object[] lock = HELD.get(key);
                if (lock != null && lock[0].equals(operationKey)) {
                    HELD.remove(key);
                }
            }
        }
    }

    private static String key(String entityKey, String id) {
        return DataStore.table(entityKey) + "|" + id;
    }
}
