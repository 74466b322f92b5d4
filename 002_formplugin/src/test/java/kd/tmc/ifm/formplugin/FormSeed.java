package kd.tmc.ifm.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.form.FormHost;
import kd.bos.mq.MQFactory;
import kd.bos.orm.DataStore;

/** Puts records in the stand-in host's store for the form tests and starts each test in a new host session. */
public final class FormSeed {

    private FormSeed() {
    }

    public static void reset() {
        DataStore.clear();
        DB.clear();
        MQFactory.get().clear();
        FormHost.closeAll();
        RequestContext.set(new RequestContext(1L, 1L));
    }

    /** A stored record with the given field/value pairs (a value may be {@link #rows}). */
    public static DynamicObject rec(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(DataStore.type(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return DataStore.save(o);
    }

    /** Entry or multi-basedata rows, each given as field/value pairs. */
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
}
