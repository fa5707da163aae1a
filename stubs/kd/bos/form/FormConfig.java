/*
 * Stand-in for the platform's form config: the form's entity type and its plug-in classes.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class FormConfig {

	private String entityTypeId;
	private List<String> plugins = new ArrayList<>();

	public String getEntityTypeId() {
		return entityTypeId;
	}

	public List<String> getPlugins() {
		return plugins;
	}
}
