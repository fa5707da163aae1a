/*
 * Stand-in for the platform's app-scoped cache: the Redis hash named by the app.
 */
package kd.bos.entity.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;

public class AppCache {

	private final String appKey;

	private AppCache(String appKey) {
		this.appKey = appKey;
	}

	public static AppCache get(String appKey) {
		return new AppCache(appKey);
	}

	public <T> T get(String key, Class<T> type) {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(appKey, null);
		String value = cache.get(appKey, key);
		if (value == null || type == String.class) {
			return type.cast(value);
		}
		return SerializationUtils.fromJsonString(value, type);
	}
}
