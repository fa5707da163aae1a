/*
 * Stand-in for the platform's current language: the setting kd.locale (default zh_CN).
 */
package kd.bos.lang;

import java.util.Locale;

public class Lang {

	private final Locale locale;

	private Lang(Locale locale) {
		this.locale = locale;
	}

	public static Lang get() {
		String[] parts = System.getProperty("kd.locale", "zh_CN").split("_", 2);
		return new Lang(new Locale(parts[0], parts.length > 1 ? parts[1] : ""));
	}

	public Locale getLocale() {
		return locale;
	}
}
