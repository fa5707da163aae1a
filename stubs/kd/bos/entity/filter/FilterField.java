/*
 * Stand-in for the platform's filter field: a field of an entity type found by its key.
 */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {

	private final DynamicProperty property;

	private FilterField(DynamicProperty property) {
		this.property = property;
	}

	public static FilterField create(MainEntityType type, String fieldKey) {
		DynamicProperty property = type == null ? null : type.getProperty(fieldKey);
		return property == null ? null : new FilterField(property);
	}

	public DynamicProperty getProperty() {
		return property;
	}
}
