/*
 * Stand-in for the platform's metadata cache. Each form or entity number has one JSON file,
 * <number>.json, looked up in the folder of the setting kd.metadata.dir (default "metadata"), then
 * under /metadata on the classpath. Its parts: formConfig, rootControl, dataEntityType,
 * dataEntityOperate, allEntityRules and, for an app, appInfo.
 */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.serialization.SerializationUtils;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String number) {
		return readPart(number, "dataEntityType", MainEntityType.class);
	}

	/**
	 * The named part of the number's metadata, or null when the file or the part is missing.
	 */
	public static <T> T readPart(String number, String part, Class<T> type) {
		JsonNode node = readMetadata(number);
		if (node == null || !node.hasNonNull(part)) {
			return null;
		}
		try {
			return SerializationUtils.MAPPER.treeToValue(node.get(part), type);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static JsonNode readMetadata(String number) {
		File file = new File(System.getProperty("kd.metadata.dir", "metadata"), number + ".json");
		try {
			if (file.isFile()) {
				return SerializationUtils.MAPPER.readTree(file);
			}
			try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + number + ".json")) {
				return in == null ? null : SerializationUtils.MAPPER.readTree(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
