/*
 * Stand-in for the platform's app info, read from the appInfo part of the app's metadata file.
 */
package kd.bos.entity;

public class AppInfo {

	private String id;
	private String number;
	private String name;
	private String cloudId;
}
