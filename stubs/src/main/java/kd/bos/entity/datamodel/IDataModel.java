// Stand-in for the host platform: the data model of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String name);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    int getEntryRowCount(String entryName);

    DynamicObjectCollection getEntryEntity(String entryName);

    int createNewEntryRow(String entryName);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();
}
