/*
 * Stand-in for the platform's product setting service: the fields a form may not show are the
 * comma-separated setting kd.forbidden.<formId>.
 */
package kd.bos.product;

import java.util.Arrays;
import java.util.List;

public class ProductSettingService {

	public List<String> getFormDisVisitField(String formId) {
		String fields = System.getProperty("kd.forbidden." + formId, "");
		return Arrays.asList(fields.split("\\s*,\\s*"));
	}
}
