/*
 * Stand-in for the platform's entity type: name, alias (the table name), fields and entries,
 * each entry an entity type of its own. Names match whatever their letter case.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

	private String name;
	private String alias;
	private List<DynamicProperty> properties = new ArrayList<>();
	private List<DynamicObjectType> entries = new ArrayList<>();

	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public List<DynamicProperty> getProperties() {
		return properties;
	}

	public List<DynamicObjectType> getEntries() {
		return entries;
	}

	public DynamicProperty getProperty(String key) {
		return properties.stream().filter(p -> p.getName().equalsIgnoreCase(key)).findFirst().orElse(null);
	}

	public DynamicObjectType getEntry(String key) {
		return entries.stream().filter(e -> e.getName().equalsIgnoreCase(key)).findFirst().orElse(null);
	}
}
