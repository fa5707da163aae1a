/*
 * Stand-in for the platform's single-org helper: with the setting kd.singleOrg=true the org
 * fields are hidden.
 */
package kd.bos.form;

import kd.bos.entity.filter.FilterField;

public class SingleOrgContextHelper {

	public static boolean isNeedHideOrg(FilterField field) {
		return Boolean.getBoolean("kd.singleOrg") && field.getProperty().isOrg();
	}
}
