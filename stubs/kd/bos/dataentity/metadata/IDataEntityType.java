/*
 * Stand-in for the platform's data entity type: its alias is the table name.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

	String getAlias();
}
