/*
 * Stand-in for the platform's metadata debug service. A cache method such as getFormConfig names
 * the part formConfig of each number's metadata file; the reply is a JSON object of number to
 * part. The local path keeps the parts in this process; the shared path keeps them in the Redis
 * hash "metadata", each read from the file the first time it is there.
 */
package kd.bos.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;

public class DebugMetadataService {

	private static final Map<String, String> LOCAL = new ConcurrentHashMap<>();

	public String getMetaByLocalCache(String cacheMethod, String[] numbers) {
		return collect(cacheMethod, numbers, (number, part) -> LOCAL.computeIfAbsent(number + "." + part, k -> read(number, part)));
	}

	public String getMetaByRedisCache(String cacheMethod, String[] numbers) {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("metadata", null);
		return collect(cacheMethod, numbers, (number, part) -> {
			String json = cache.get("metadata", number + "." + part);
			if (json == null) {
				json = read(number, part);
				if (!"null".equals(json)) {
					cache.put("metadata", number + "." + part, json);
				}
			}
			return json;
		});
	}

	private static String collect(String cacheMethod, String[] numbers, BiFunction<String, String, String> reader) {
		String part = Character.toLowerCase(cacheMethod.charAt(3)) + cacheMethod.substring(4);
		Map<String, JsonNode> parts = new LinkedHashMap<>();
		for (String number : numbers) {
			parts.put(number, SerializationUtils.fromJsonString(reader.apply(number, part), JsonNode.class));
		}
		return SerializationUtils.toJsonString(parts);
	}

	private static String read(String number, String part) {
		return SerializationUtils.toJsonString(EntityMetadataCache.readPart(number, part, JsonNode.class));
	}
}
