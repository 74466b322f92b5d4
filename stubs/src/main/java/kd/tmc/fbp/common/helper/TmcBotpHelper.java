// Replacement for the treasury base library: pushes bills to target bills and reads/writes the host's bill relations.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public final class TmcBotpHelper {

    private TmcBotpHelper() {
    }

    /** Unsaved target bills made from the bill (see {@link BFTrackerServiceHelper#push}); the relation is recorded. */
    public static DynamicObject[] push(DynamicObject sourceBill, String targetEntity) {
        return BFTrackerServiceHelper.push(new DynamicObject[] {sourceBill}, targetEntity);
    }

    /** Unsaved target bills made from the stored source bills with these ids. */
    public static DynamicObject[] batchPush(Object[] sourceIds, String sourceEntity, String targetEntity) {
        DynamicObject[] sources = new DynamicObject[sourceIds.length];
        for (int i = 0; i < sourceIds.length; i++) {
            sources[i] = DataStore.load(sourceEntity, sourceIds[i]);
            if (sources[i] == null) {
                throw new KDBizException(String.format("%s %s does not exist.", sourceEntity, sourceIds[i]));
            }
        }
        return BFTrackerServiceHelper.push(sources, targetEntity);
    }

    public static void saveRelation(String sourceEntity, long sourceId, String targetEntity, long targetId) {
        BFTrackerServiceHelper.saveRelation(sourceEntity, sourceId, targetEntity, targetId);
    }

    /** Removes the relation between the two bills, in either direction (the entity is not needed: ids are unique). */
    public static void deleteRation(String entity, long billId, long otherBillId) {
        BFTrackerServiceHelper.deleteRelation(billId, otherBillId);
    }

    public static Long[] getTargetBillIds(String sourceEntity, long sourceId, String targetEntity) {
        return BFTrackerServiceHelper.targetIds(sourceEntity, sourceId, targetEntity).toArray(new Long[0]);
    }

    /** The first stored target bill of the source bill in the target entity, or null. */
    public static DynamicObject getTargetBill(String sourceEntity, Object sourceId, String targetEntity) {
        List<Long> ids = BFTrackerServiceHelper.targetIds(sourceEntity, DataStore.toLong(sourceId), targetEntity);
        for (Long id : ids) {
            DynamicObject target = DataStore.load(targetEntity, id);
            if (target != null) {
                return target;
            }
        }
        return null;
    }
}
