/*
 * Stand-in for the platform's user settings: one Redis hash per user, usersetting.<userId>.
 */
package kd.bos.servicehelper.user;

import kd.bos.cache.CacheFactory;

public class UserConfigServiceHelper {

	public static void clearSetting(long userId, String key) {
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, null).remove("usersetting." + userId, key);
	}
}
