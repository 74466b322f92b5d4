// Stand-in for the host platform: entity types by entity key.
package kd.bos.entity;

import kd.bos.orm.DataStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return DataStore.type(entityName);
    }
}
