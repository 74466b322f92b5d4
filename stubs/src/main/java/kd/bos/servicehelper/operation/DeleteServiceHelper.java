// Stand-in for the host platform: removes records directly (no operation).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.Query;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject r : Query.find(entityName, filters, null, 0)) {
            n += DataStore.delete(entityName, r.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return delete(type.getName(), pks);
    }

    public static int delete(String entityName, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += DataStore.delete(entityName, pk) ? 1 : 0;
        }
        return n;
    }
}
