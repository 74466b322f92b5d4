package kd.tmc.ifm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.mq.MQFactory;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;

/** Puts records in the stand-in host's store and runs operations the way the host does. */
public final class Seed {

    private Seed() {
    }

    /** A new host session: empty store, no unfinished transactions, no recorded calls, user 1 in org 1. */
    public static void reset() {
        DataStore.clear();
        DB.clear();
        MQFactory.get().clear();
        TxCheckUtil.getUnfinishedTx().clear();
        DispatchServiceHelper.getUnhandledCalls().clear();
        ThreadPools.getFailures().clear();
        RequestContext.set(new RequestContext(1L, 1L));
    }

    /** An unsaved object with the given field/value pairs (a value may be {@link #rows}). */
    public static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(DataStore.type(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** A stored record with the given field/value pairs. */
    public static DynamicObject rec(String entity, Object... kv) {
        return DataStore.save(obj(entity, kv));
    }

    /** Entry rows, each given as field/value pairs. */
    public static DynamicObjectCollection rows(Object[]... rows) {
        DynamicObjectCollection c = new DynamicObjectCollection();
        for (Object[] kv : rows) {
            DynamicObject row = c.addNew();
            for (int i = 0; i < kv.length; i += 2) {
                row.set((String) kv[i], kv[i + 1]);
            }
        }
        return c;
    }

    public static Object[] row(Object... kv) {
        return kv;
    }

    public static DynamicObject load(String entity, Object id) {
        return DataStore.load(entity, id);
    }

    /** Runs an operation on stored bills (their ids) as the host does. */
    public static OperationResult op(String opKey, String entity, DynamicObject... bills) {
        return op(opKey, entity, OperateOption.create(), bills);
    }

    public static OperationResult op(String opKey, String entity, OperateOption option, DynamicObject... bills) {
        Object[] ids = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            ids[i] = bills[i].getPkValue();
        }
        return OperationServiceHelper.executeOperate(opKey, entity, ids, option);
    }

    /** Every message of a result, one per line. */
    public static String messages(OperationResult result) {
        List<String> out = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.add(info.getMessage());
        }
        if (result.getMessage() != null) {
            out.add(result.getMessage());
        }
        return String.join("\n", out);
    }
}
