/*
 * Stand-in for the platform's string helpers.
 */
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {

	public static boolean isBlank(String str) {
		return str == null || str.isBlank();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}
}
