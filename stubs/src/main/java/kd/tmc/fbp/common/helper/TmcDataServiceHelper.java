// Replacement for the treasury base library: loading, checking and copying data entities through the host.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pkArray, type);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName, selectProperties);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    /** A deep copy (entry rows included) without the primary key of the object or of any entry row: it saves as new. */
    public static DynamicObject clone(DynamicObject obj) {
        DynamicObject copy = DataStore.copy(obj);
        clearIds(copy);
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.getValues().remove("id");
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }

    /** The rows of the owner's multi-basedata property {@code multiProp}: one per referenced object, in {@code fbasedataid}. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject owner, String multiProp, DynamicObject[] refs) {
        DynamicObjectCollection rows = new DynamicObjectCollection(owner.getDynamicObjectType().getEntryType(multiProp), owner);
        for (DynamicObject ref : refs) {
            rows.addNew().set("fbasedataid", ref);
        }
        return rows;
    }
}
