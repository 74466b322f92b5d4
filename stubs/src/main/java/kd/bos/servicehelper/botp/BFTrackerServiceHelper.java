// Stand-in for the host platform: the relations between source and target bills, kept as records in the store.
package kd.bos.servicehelper.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;

/**
 * One relation is one record of {@value #RELATION}: {@code sentity}, {@code sbillid}, {@code tentity}, {@code tbillid}.
 * Being in the store, relations are undone with the operation that made them. Entity keys sharing a table match.
 */
public final class BFTrackerServiceHelper {

    public static final String RELATION = "botp_relation";

    private static final Set<String> NOT_COPIED = Set.of("id", "billno", "billstatus");
    private static final Properties CONVERSIONS = DataStore.loadProperties("conversions.properties");

    private BFTrackerServiceHelper() {
    }

    /** The target bills of the given source bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Set<Long> ids = new HashSet<>();
        for (Long id : billIds) {
            if (id != null) {
                ids.add(id);
            }
        }
        Map<String, HashSet<Long>> found = new LinkedHashMap<>();
        for (DynamicObject r : DataStore.records(RELATION)) {
            if (sameEntity(r.getString("sentity"), entityNumber) && ids.contains(r.getLong("sbillid"))) {
                found.computeIfAbsent(r.getString("tentity"), k -> new HashSet<>()).add(r.getLong("tbillid"));
            }
        }
        return found;
    }

    /** For the host and the base library: records a relation (once). */
    public static void saveRelation(String sourceEntity, long sourceId, String targetEntity, long targetId) {
        for (DynamicObject r : DataStore.records(RELATION)) {
            if (r.getLong("sbillid") == sourceId && r.getLong("tbillid") == targetId) {
                return;
            }
        }
        DynamicObject r = new DynamicObject(DataStore.type(RELATION));
        r.set("sentity", sourceEntity);
        r.set("sbillid", sourceId);
        r.set("tentity", targetEntity);
        r.set("tbillid", targetId);
        DataStore.save(r);
    }

    /** For the host and the base library: removes the relation between the two bills, in either direction. */
    public static void deleteRelation(long billId, long otherBillId) {
        for (DynamicObject r : DataStore.records(RELATION)) {
            long s = r.getLong("sbillid");
            long t = r.getLong("tbillid");
            if (s == billId && t == otherBillId || s == otherBillId && t == billId) {
                DataStore.delete(RELATION, r.getPkValue());
            }
        }
    }

    /** For the host: removes every relation of a deleted bill. */
    public static void deleteRelations(long billId) {
        for (DynamicObject r : DataStore.records(RELATION)) {
            if (r.getLong("sbillid") == billId || r.getLong("tbillid") == billId) {
                DataStore.delete(RELATION, r.getPkValue());
            }
        }
    }

    /** For the host and the base library: ids of the target bills of one source bill in one target entity. */
    public static List<Long> targetIds(String sourceEntity, long sourceId, String targetEntity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : DataStore.records(RELATION)) {
            if (r.getLong("sbillid") == sourceId && sameEntity(r.getString("sentity"), sourceEntity)
                    && sameEntity(r.getString("tentity"), targetEntity)) {
                ids.add(r.getLong("tbillid"));
            }
        }
        return ids;
    }

    /**
     * For the host and the base library: unsaved target bills made from the source bills. A target starts with its
     * entity's default values; header values are copied under the same names (not {@code id}, {@code billno},
     * {@code billstatus}, nor entries), then the conversion rule's lines ({@code conversions.properties}) set their
     * fields; each target gets a new id, {@code billstatus} "A", {@code sourcebilltype} and {@code sourcebillid};
     * the relation is recorded.
     */
    public static DynamicObject[] push(DynamicObject[] sources, String targetEntity) {
        DynamicObject[] targets = new DynamicObject[sources.length];
        for (int i = 0; i < sources.length; i++) {
            DynamicObject src = sources[i];
            String sourceEntity = src.getDataEntityType().getName();
            DynamicObject target = DataStore.newObject(targetEntity);
            for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
                Object v = e.getValue();
                if (NOT_COPIED.contains(e.getKey()) || v instanceof DynamicObjectCollection) {
                    continue;
                }
                target.set(e.getKey(), v instanceof DynamicObject ? DataStore.copy((DynamicObject) v) : v);
            }
            String rule = sourceEntity + "." + targetEntity + ".";
            for (String key : CONVERSIONS.stringPropertyNames()) {
                if (key.startsWith(rule)) {
                    Object v = convert(src, CONVERSIONS.getProperty(key).trim());
                    target.set(key.substring(rule.length()), v instanceof DynamicObject ? DataStore.copy((DynamicObject) v) : v);
                }
            }
            long targetId = DataStore.nextId();
            target.set("id", targetId);
            target.set("billstatus", "A");
            target.set("sourcebilltype", sourceEntity);
            target.set("sourcebillid", DataStore.toLong(src.getPkValue()));
            saveRelation(sourceEntity, DataStore.toLong(src.getPkValue()), targetEntity, targetId);
            targets[i] = target;
        }
        return targets;
    }

    /** A fixed value ("text"), the sum of an entry field over the rows (sum(entry.field)), or a source field path. */
    private static Object convert(DynamicObject src, String line) {
        String fixed = DataStore.fixedValue(line);
        if (fixed != null) {
            return fixed;
        }
        if (line.startsWith("sum(") && line.endsWith(")")) {
            String[] path = line.substring(4, line.length() - 1).split("\\.", 2);
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : src.getDynamicObjectCollection(path[0])) {
                sum = sum.add(row.getBigDecimal(path[1]));
            }
            return sum;
        }
        return src.get(line);
    }

    private static boolean sameEntity(String a, String b) {
        return a != null && b != null && DataStore.table(a).equals(DataStore.table(b));
    }
}
