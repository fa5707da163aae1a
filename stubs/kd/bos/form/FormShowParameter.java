/*
 * Stand-in for the platform's show parameter: the form, its page id, its parent page, custom
 * params and how it opens.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FormShowParameter {

	private final String pageId = UUID.randomUUID().toString().replace("-", "");
	private final Map<String, Object> customParams = new HashMap<>();
	private final OpenStyle openStyle = new OpenStyle();
	private String formId;
	private String parentPageId;

	public String getPageId() {
		return pageId;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}
}
