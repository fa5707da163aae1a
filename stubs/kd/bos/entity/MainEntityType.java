/*
 * Stand-in for the platform's main entity type, read from the dataEntityType part of a metadata
 * file.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType implements IDataEntityType {

	private String alias;

	@Override
	public String getAlias() {
		return alias;
	}
}
