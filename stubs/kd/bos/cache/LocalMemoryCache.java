/*
 * Stand-in for the platform's in-process memory cache: a map of key to value.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {

	private final Map<String, Object> values = new ConcurrentHashMap<>();

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}
}
