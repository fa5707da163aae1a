/*
 * Stand-in for the platform's main entity type, read from the dataEntityType part of a metadata
 * file.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
}
