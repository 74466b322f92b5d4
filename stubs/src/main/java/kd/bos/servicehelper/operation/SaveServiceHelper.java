// Stand-in for the host platform: stores objects directly (no operation); new objects and entry rows get ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            DataStore.save(o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject... dataEntities) {
        save(dataEntities);
    }
}
