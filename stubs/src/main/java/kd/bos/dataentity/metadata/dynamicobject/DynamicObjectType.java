// Stand-in for the host platform: an entity (or entry row) type that learns its properties as values are set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection copy = new DataEntityPropertyCollection();
        copy.addAll(properties);
        return copy;
    }

    public synchronized IDataEntityProperty getProperty(String prop) {
        return properties.get(prop);
    }

    /** The row type of an entry or multi-basedata property, made on first use. */
    public synchronized DynamicObjectType getEntryType(String prop) {
        DynamicObjectType t = entryTypes.get(prop);
        if (t == null) {
            t = new DynamicObjectType(name + "." + prop);
            entryTypes.put(prop, t);
            IDataEntityProperty p = properties.get(prop);
            if (!(p instanceof EntryProp)) {
                if (p != null) {
                    properties.remove(p);
                }
                properties.add(new EntryProp(prop, t));
            }
        }
        return t;
    }

    /** Records a simple property, or a reference to {@code refEntity} when it is given. */
    public synchronized DynamicProperty learn(String prop, String refEntity) {
        // Unlike the platform, whose entity types take their properties from the entity's
        // metadata, this stub adds a property the first time a value is set under its name, so any
        // field name is accepted.
        IDataEntityProperty p = properties.get(prop);
        if (p == null) {
            p = new DynamicProperty(prop);
            properties.add(p);
        }
        DynamicProperty dp = (DynamicProperty) p;
        if (refEntity != null && dp.getRefEntity() == null && !(dp instanceof EntryProp)) {
            dp.setRefEntity(refEntity);
        }
        return dp;
    }

    public synchronized String getRefEntity(String prop) {
        IDataEntityProperty p = properties.get(prop);
        return p instanceof DynamicProperty && !(p instanceof EntryProp) ? ((DynamicProperty) p).getRefEntity() : null;
    }

    public synchronized boolean isEntry(String prop) {
        return properties.get(prop) instanceof EntryProp;
    }

    @Override
    public String toString() {
        return name;
    }
}
