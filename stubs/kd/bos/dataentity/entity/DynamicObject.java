/*
 * Stand-in for the platform's data object: values by field name, whatever their letter case.
 */
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public int getInt(String name) {
		Object value = get(name);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public long getLong(String name) {
		Object value = get(name);
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	public boolean getBoolean(String name) {
		return Boolean.TRUE.equals(get(name));
	}

	public Object getPkValue() {
		return get("id");
	}
}
