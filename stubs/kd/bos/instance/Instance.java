/*
 * Stand-in for the platform's instance info: the app name comes from the setting kd.appName
 * (default bos).
 */
package kd.bos.instance;

public class Instance {

	public static String getAppName() {
		return System.getProperty("kd.appName", "bos");
	}
}
