/*
 * Stand-in for the platform's cache factory. Distributed caches are Redis hashes; a local memory
 * cache is made once per account and name and filled from the JSON file named by the setting
 * kd.localcache.file, an object of cache name to an object of key to value.
 */
package kd.bos.cache;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();
	private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return new DistributeSessionlessCache();
	}

	public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String name, CacheConfigInfo info) {
		return localCaches.computeIfAbsent(accountId + "." + name, k -> {
			LocalMemoryCache cache = new LocalMemoryCache();
			String file = System.getProperty("kd.localcache.file");
			if (file != null && new File(file).isFile()) {
				try {
					Map<?, ?> all = new ObjectMapper().readValue(new File(file), Map.class);
					Map<?, ?> entries = (Map<?, ?>) all.get(name);
					if (entries != null) {
						entries.forEach((key, value) -> cache.put(key.toString(), value));
					}
				} catch (java.io.IOException e) {
					throw new java.io.UncheckedIOException(e);
				}
			}
			return cache;
		});
	}
}
