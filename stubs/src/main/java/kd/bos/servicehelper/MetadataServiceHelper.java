// Stand-in for the host platform: entity types by entity key.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return DataStore.type(entityName);
    }
}
