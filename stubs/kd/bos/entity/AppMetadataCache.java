/*
 * Stand-in for the platform's app metadata cache: the app's info from its metadata file.
 */
package kd.bos.entity;

public class AppMetadataCache {

	public static AppInfo getAppInfo(String appId) {
		return EntityMetadataCache.readPart(appId, "appInfo", AppInfo.class);
	}
}
