/*
 * Stand-in for the platform's serialization binder: which properties of a type are written.
 */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

	private final DynamicObjectType type;
	private boolean onlyDbProperty = true;
	private boolean serializeDefaultValue;

	public DynamicObjectSerializationBinder(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getType() {
		return type;
	}

	public void setOnlyDbProperty(boolean onlyDbProperty) {
		this.onlyDbProperty = onlyDbProperty;
	}

	public boolean isSerializeDefaultValue() {
		return serializeDefaultValue;
	}

	public void setSerializeDefaultValue(boolean serializeDefaultValue) {
		this.serializeDefaultValue = serializeDefaultValue;
	}
}
