// Stand-in for the platform: the data model of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Declares only part of the platform's IDataModel, which has many more methods, such as
 * setItemValueByNumber; a plug-in calling one of those will not compile against this stub.
 */
public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    int getEntryRowCount(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int insertEntryRow(String entryKey, int row);

    int[] batchInsertEntryRow(EntryProp entry, int row, DynamicObjectCollection rows);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void clearNoDataRow();

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    Object getContextVariable(String key);

    void putContextVariable(String key, Object value);

    Object createNewData();

    Object createNewData(DynamicObject data);

    void updateCache();
}
