/*
 * Stand-in for the platform's data model: a data object built from the entity type, with its
 * fields' defaults and one collection per entry. Entry rows form a tree: each carries id (> 0,
 * unique), pid (0 at the top) and seq (index + 1, renumbered after every change). setValue marks
 * the data changed and, outside beginInit/endInit, makes the row current and tells the listener.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel implements IDataModel {

	private final MainEntityType type;
	private final DynamicObject dataEntity;
	private final Map<String, Integer> currentRows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Consumer<PropertyChangedArgs> listener;
	private int initDepth;
	private boolean dataChanged;
	private long nextId = 1;

	public DataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
		this.type = type;
		this.listener = listener;
		this.dataEntity = newObject(type);
		for (DynamicObjectType entry : type.getEntries()) {
			dataEntity.set(entry.getName(), new DynamicObjectCollection());
		}
	}

	private static DynamicObject newObject(DynamicObjectType objectType) {
		DynamicObject obj = new DynamicObject(objectType);
		for (DynamicProperty property : objectType.getProperties()) {
			obj.set(property.getName(), property.getDefaultValue());
		}
		return obj;
	}

	private DynamicObjectType entryOf(String key) {
		return type.getEntries().stream().filter(e -> e.getProperty(key) != null).findFirst().orElse(null);
	}

	private DynamicObject newRow(String entryKey, long pid) {
		DynamicObject row = newObject(type.getEntry(entryKey));
		row.set("id", nextId++);
		row.set("pid", pid);
		return row;
	}

	/**
	 * Renumbers seq after a change of the rows' order.
	 */
	protected void renumber(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
	}

	@Override
	public void beginInit() {
		initDepth++;
	}

	@Override
	public void endInit() {
		initDepth--;
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return (DynamicObjectCollection) dataEntity.get(entryKey);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		return currentRows.getOrDefault(entryKey, 0);
	}

	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
		currentRows.put(entryKey, rowIndex);
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		DynamicObjectType entry = entryOf(key);
		return (entry == null ? dataEntity : getEntryEntity(entry.getName()).get(rowIndex)).get(key);
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		DynamicObjectType entry = entryOf(key);
		DynamicObject obj = entry == null ? dataEntity : getEntryEntity(entry.getName()).get(rowIndex);
		if (Objects.equals(obj.get(key), value)) {
			return;
		}
		obj.set(key, value);
		dataChanged = true;
		if (initDepth == 0 && listener != null) {
			if (entry != null) {
				setEntryCurrentRowIndex(entry.getName(), rowIndex);
			}
			DynamicProperty property = (entry == null ? type : entry).getProperty(key);
			listener.accept(new PropertyChangedArgs(property, new ChangeData[] { new ChangeData(obj, value) }));
		}
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		dataChanged = true;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int[] indexes = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			indexes[i] = rows.size();
			rows.add(newRow(entryKey, 0));
		}
		renumber(entryKey);
		dataChanged = true;
		return indexes;
	}

	/**
	 * Puts a child of the parent row after the parent's subtree and returns its index.
	 */
	@Override
	public int insertEntryRow(String entryKey, int parentRowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int index = subtreeEnd(rows, parentRowIndex);
		rows.add(index, newRow(entryKey, rows.get(parentRowIndex).getLong("id")));
		renumber(entryKey);
		dataChanged = true;
		return index;
	}

	/**
	 * The index after the last descendant of the row.
	 */
	public static int subtreeEnd(DynamicObjectCollection rows, int rowIndex) {
		int depth = depth(rows, rowIndex);
		int end = rowIndex + 1;
		while (end < rows.size() && depth(rows, end) > depth) {
			end++;
		}
		return end;
	}

	private static int depth(DynamicObjectCollection rows, int rowIndex) {
		int depth = 0;
		long pid = rows.get(rowIndex).getLong("pid");
		while (pid != 0) {
			depth++;
			final long id = pid;
			pid = rows.stream().filter(r -> r.getLong("id") == id).findFirst().map(r -> r.getLong("pid")).orElse(0L);
		}
		return depth;
	}

	/**
	 * Moves the row with its subtree by offset places among its siblings, as far as they go, and
	 * returns its new index.
	 */
	public int moveRow(String entryKey, int rowIndex, int offset) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		long pid = rows.get(rowIndex).getLong("pid");
		List<Integer> siblings = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getLong("pid") == pid) {
				siblings.add(i);
			}
		}
		int pos = siblings.indexOf(rowIndex);
		int target = Math.max(0, Math.min(siblings.size() - 1, pos + offset));
		if (target == pos) {
			return rowIndex;
		}
		List<DynamicObject> block = new ArrayList<>(rows.subList(rowIndex, subtreeEnd(rows, rowIndex)));
		int anchor = siblings.get(target);
		int insertAt = target < pos ? anchor : subtreeEnd(rows, anchor) - block.size();
		rows.subList(rowIndex, rowIndex + block.size()).clear();
		rows.addAll(insertAt, block);
		renumber(entryKey);
		return insertAt;
	}

	@Override
	public boolean getDataChanged() {
		return dataChanged;
	}

	@Override
	public void setDataChanged(boolean changed) {
		this.dataChanged = changed;
	}
}
