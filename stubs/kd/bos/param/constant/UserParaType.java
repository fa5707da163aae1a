/*
 * Stand-in for the platform's kinds of user parameter.
 */
package kd.bos.param.constant;

public enum UserParaType {
	GRID("grid");

	private final String value;

	UserParaType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
