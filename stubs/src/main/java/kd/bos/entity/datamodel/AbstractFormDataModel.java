// Stand-in for the host platform: the data model of an open form; a changed value is told to the form's plug-ins at once.
package kd.bos.entity.datamodel;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.RecordPath;

/**
 * Values are set on the data entity (a basedata field given a pk becomes the referenced record when the entity type
 * knows the reference). A value that really changes fires propertyChanged at once, unless the model is between
 * beginInit and endInit. An entry field is found in the entry whose rows know it, else in the entry last added to.
 */
public class AbstractFormDataModel implements IDataModel {

    private DynamicObject data;
    private final Consumer<PropertyChangedArgs> listener;
    private int initDepth;
    private boolean dataChanged;
    private String lastEntry;

    public AbstractFormDataModel(DynamicObject data, Consumer<PropertyChangedArgs> listener) {
        this.data = data;
        this.listener = listener;
    }

    /** Host: the data the form shows (new, loaded or reloaded). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject owner = owner(name, rowIndex);
        Object old = owner.getValues().get(name);
        owner.set(name, value);
        Object now = owner.getValues().get(name);
        if (initDepth > 0 || RecordPath.same(old, now)) {
            return;
        }
        dataChanged = true;
        IDataEntityProperty p = owner.getDataEntityType().getProperty(name);
        ChangeData change = new ChangeData(now);
        listener.accept(new PropertyChangedArgs(this, p != null ? p : new DynamicProperty(name), new ChangeData[]{change}));
    }

    private DynamicObject owner(String name, int rowIndex) {
        String entry = rowIndex < 0 ? null : entryOf(name);
        return entry == null ? data : data.getDynamicObjectCollection(entry).get(rowIndex);
    }

    private String entryOf(String field) {
        DynamicObjectType t = data.getDynamicObjectType();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return p.getName();
            }
        }
        return t.getProperty(field) != null ? null : lastEntry;
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return data.getDynamicObjectCollection(entryName).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return data.getDynamicObjectCollection(entryName);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryName);
        rows.addNew();
        lastEntry = entryName;
        if (initDepth == 0) {
            dataChanged = true;
        }
        return rows.size() - 1;
    }

    /** Appends one row per row of the setter, without events. */
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter values) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryName);
        int[] created = new int[values.getCount()];
        for (int r = 0; r < created.length; r++) {
            DynamicObject row = rows.addNew();
            for (String f : values.getFields()) {
                row.set(f, values.getValue(f, r));
            }
            created[r] = rows.size() - 1;
        }
        lastEntry = entryName;
        if (initDepth == 0 && created.length > 0) {
            dataChanged = true;
        }
        return created;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
