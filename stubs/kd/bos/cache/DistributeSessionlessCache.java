/*
 * Stand-in for the platform's distributed sessionless cache: one Redis hash per region, reached
 * through jedis at the settings kd.redis.host (default 127.0.0.1) and kd.redis.port (6379).
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.util.SafeEncoder;

public class DistributeSessionlessCache {

	private static final JedisPooled REDIS = new JedisPooled(System.getProperty("kd.redis.host", "127.0.0.1"),
			Integer.getInteger("kd.redis.port", 6379));

	/**
	 * HGETALL read raw, so the entries keep the order Redis returns them in.
	 */
	public Map<String, String> getAll(String region) {
		List<?> reply = (List<?>) REDIS.sendCommand(Protocol.Command.HGETALL, region);
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i + 1 < reply.size(); i += 2) {
			map.put(SafeEncoder.encode((byte[]) reply.get(i)), SafeEncoder.encode((byte[]) reply.get(i + 1)));
		}
		return map;
	}

	public String get(String region, String key) {
		return REDIS.hget(region, key);
	}

	public void put(String region, String key, String value) {
		REDIS.hset(region, key, value);
	}

	public void remove(String region, String key) {
		REDIS.hdel(region, key);
	}
}
