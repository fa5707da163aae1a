/*
 * Stand-in for the platform's field of an entity type, read from metadata: name, type
 * (string, int, long, boolean, decimal), default value, and whether it is an org field.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

	private String name;
	private String type;
	private Object defValue;
	private boolean org;

	public DynamicProperty() {
	}

	public DynamicProperty(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public boolean isOrg() {
		return org;
	}

	public Object getDefaultValue() {
		if (defValue != null || type == null) {
			return defValue;
		}
		switch (type) {
			case "boolean":
				return Boolean.FALSE;
			case "int":
				return 0;
			case "long":
				return 0L;
			default:
				return null;
		}
	}
}
