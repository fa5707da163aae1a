/*
 * Stand-in for the platform's data-object serializer: the simple properties of an object as a
 * map; entries are complex properties and are left out.
 */
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DcJsonSerializer {

	private final DynamicObjectSerializationBinder binder;
	private boolean serializeComplexProperty = true;

	public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
		this.binder = binder;
	}

	public void setSerializeComplexProperty(boolean serializeComplexProperty) {
		this.serializeComplexProperty = serializeComplexProperty;
	}

	public Map<String, Object> serializeToMap(DynamicObject obj, Object option) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (DynamicProperty property : binder.getType().getProperties()) {
			Object value = obj.get(property.getName());
			if (binder.isSerializeDefaultValue() || !Objects.equals(value, property.getDefaultValue())) {
				map.put(property.getName(), value);
			}
		}
		return map;
	}
}
