/*
 * Stand-in for the platform's form metadata cache: the formConfig part of the form's metadata
 * file.
 */
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {

	public static FormConfig getFormConfig(String formId) {
		return EntityMetadataCache.readPart(formId, "formConfig", FormConfig.class);
	}
}
