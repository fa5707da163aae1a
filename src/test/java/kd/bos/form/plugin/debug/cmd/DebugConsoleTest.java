package kd.bos.form.plugin.debug.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPooled;

/**
 * The getcache jobs typed into the console, against the Redis server on 127.0.0.1:6379.
 */
class DebugConsoleTest {

	/**
	 * JUnit Jupiter creates a new instance for each test method by default, so each test gets a
	 * fresh console and an empty variable map.
	 */
	private final DebugConsole console = new DebugConsole();

	@BeforeAll
	static void seed() throws Exception {
		JedisPooled redis = new JedisPooled("127.0.0.1", 6379);
		// Deletes the three hashes first so fields left from earlier runs don't show up in
		// listings.
		redis.del("100.t_sample_bill", "testapp", "domainmodel.entity.zh_CN");
		// The region is prefixed 100, the RequestContext stub's default account id.
		redis.hset("100.t_sample_bill", "k1", "v1");
		redis.hset("100.t_sample_bill", "k2", "v2");
		redis.hset("testapp", "greeting", "hello");
		redis.hset("domainmodel.entity.zh_CN", "BillFormModel", "{\"type\":\"bill\"}");
		redis.close();
		// The CacheFactory stub loads a local cache from this file only when that cache is first
		// created, so the property must be set before any local-cache command runs.
		Path local = Files.createTempFile("localcache", ".json");
		Files.writeString(local, "{\"bd\":{\"key1\":{\"f\":[1,2]}}}");
		System.setProperty("kd.localcache.file", local.toString());
		try (Connection con = DriverManager.getConnection("jdbc:h2:./data/meta;AUTO_SERVER=TRUE");
				Statement st = con.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS T_META_MAINENTITYINFO(FID VARCHAR(36) PRIMARY KEY, FNUMBER VARCHAR(100), "
					+ "FTABLENAME VARCHAR(100), FMODELTYPE VARCHAR(50))");
			// MERGE keys on FID, so re-running the seed updates these two rows instead of failing
			// on duplicates.
			st.execute("MERGE INTO T_META_MAINENTITYINFO VALUES('t1', 'sample_bill', 'T_SAMPLE_BILL', 'BaseFormModel'), "
					+ "('t2', 'other_bill', 'T_OTHER_BILL', 'BillFormModel')");
		}
	}

	@Test
	void helpListsTheParams() {
		String help = console.run("getcache ?");
		assertTrue(help.startsWith("[\"getcache -m appid type number"), help);
	}

	@Test
	void metadataTakesTheLocalPathOnlyWithAnAppId() {
		// Without an app id the metadata is read from Redis; with bos and type dt it is read from
		// the local path.
		assertEquals("getMetaByRedisCache: appName:null, meta:{\"sample_bill\":{\"entityTypeId\":\"sample_bill\"}}",
				console.run("getcache -m formconfig sample_bill"));
		String local = console.run("getcache -m bos dt sample_bill");
		assertTrue(local.startsWith("getMetaByLocalCache: appName:bos, meta:{\"sample_bill\":{\"name\":\"sample_bill\",\"alias\":\"t_sample_bill\""), local);
	}

	@Test
	void appInfoAndAppCache() {
		assertTrue(console.run("getcache -am bos").contains("\"number\":\"bos\""));
		assertEquals("hello", console.run("getcache -ad testapp greeting"));
	}

	@Test
	void listedKeysAreSavedForDataReads() {
		// Listing keys saves them as variables named :sample_bill0, :sample_bill1 and so on. The
		// check expects k2 at index 1.
		assertEquals("::[\"k1\",\"k2\"]", console.run("getcache -k sample_bill"));
		assertEquals("v2", console.run("getcache -d 100.t_sample_bill :sample_bill1"));
		// Listing by table name saves the same keys under :t_sample_bill names.
		assertEquals("::[\"k1\",\"k2\"]", console.run("getcache -t t_sample_bill"));
		assertEquals("v1", console.run("getcache -d 100.t_sample_bill :t_sample_bill0"));
	}

	@Test
	void dataReadsByKeyAndAll() {
		assertEquals("v1", console.run("getcache -d 100.t_sample_bill k1"));
		// A quoted "region":"key" form reads the same value as the spaced form.
		assertEquals("v2", console.run("getcache -d \"100.t_sample_bill\":\"k2\""));
		// The :all key returns the whole hash as one JSON object.
		assertEquals("{\"k1\":\"v1\",\"k2\":\"v2\"}", console.run("getcache -d 100.t_sample_bill :all"));
	}

	@Test
	void allBaseTablesPageFromTheMetaDatabase() {
		// Page 1 of $allbase lists the count and the keys of T_SAMPLE_BILL's hash. Page 2 gives
		// the no-record message.
		assertEquals("::[{\"count\":2,\"T_SAMPLE_BILL\":[\"k1\",\"k2\"]}]", console.run("getcache -k $allbase 1"));
		assertEquals("::[\" : $allbase 2无记录。\"]", console.run("getcache -k $allbase 2"));
	}

	@Test
	void localAndDomainModelCaches() {
		// key1 comes from the bd entry of the seeded local-cache file.
		assertEquals("{\"f\":[1,2]}", console.run("getcache -ld key1"));
		// The domain-model read prefixes its value with the name of the region it was found in.
		assertEquals("domainmodel.entity.zh_CN{\"type\":\"bill\"}", console.run("getcache -domain BillFormModel"));
	}

	@Test
	void wrongArgumentsGiveTheCommandsMessages() {
		// A missing parameter, a wrong number of arguments and an unknown flag each give one of
		// the two fixed messages.
		assertEquals("debug command error.", console.run("getcache"));
		assertEquals("debug command error.", console.run("getcache -m"));
		assertEquals("debug command error.", console.run("getcache -m a b c d"));
		assertEquals("debug command does not match.", console.run("getcache -m bad sample_bill"));
		assertEquals("debug command error.", console.run("getcache -am a b"));
		assertEquals("debug command error.", console.run("getcache -d onlyregion"));
		assertEquals("debug command error.", console.run("getcache -k first second"));
		assertEquals("debug command does not match.", console.run("getcache -x foo"));
		// A good command after all these failures still works, so errors leave no state behind in
		// the console.
		assertEquals("v1", console.run("getcache -d 100.t_sample_bill k1"));
	}
}
