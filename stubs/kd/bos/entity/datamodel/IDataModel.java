/*
 * Stand-in for the platform's data model of a form.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

	void beginInit();

	void endInit();

	DynamicObject getDataEntity();

	DynamicObjectCollection getEntryEntity(String entryKey);

	int getEntryRowCount(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	Object getValue(String key, int rowIndex);

	void setValue(String key, Object value, int rowIndex);

	void deleteEntryData(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int rowCount);

	int insertEntryRow(String entryKey, int parentRowIndex);

	boolean getDataChanged();

	void setDataChanged(boolean changed);
}
